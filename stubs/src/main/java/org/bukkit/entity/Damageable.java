// Stand-in for the Bukkit API (org.bukkit.entity.Damageable); not the real library.
package org.bukkit.entity;

public interface Damageable extends Entity {

    double getHealth();

    void setHealth(double health);
}
