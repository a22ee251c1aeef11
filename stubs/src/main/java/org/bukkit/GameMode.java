// Stand-in for the Bukkit API (org.bukkit.GameMode); not the real library.
package org.bukkit;

public enum GameMode {
    CREATIVE(1), SURVIVAL(0), SPECTATOR(3);

    private final int value;

    GameMode(int value) {
        this.value = value;
    }
}
