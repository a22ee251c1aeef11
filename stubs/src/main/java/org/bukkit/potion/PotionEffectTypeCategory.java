// Stand-in for the Paper API (org.bukkit.potion.PotionEffectTypeCategory); not the real library.
package org.bukkit.potion;

public enum PotionEffectTypeCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
