// Stand-in for Brigadier (com.mojang.brigadier.Message); not the real library.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
