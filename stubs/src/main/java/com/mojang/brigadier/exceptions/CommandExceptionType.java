// Stand-in for Brigadier (com.mojang.brigadier.exceptions.CommandExceptionType); not the real library.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
