// Stand-in for Brigadier (com.mojang.brigadier.ImmutableStringReader); not the real library.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getTotalLength();

    int getCursor();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();
}
