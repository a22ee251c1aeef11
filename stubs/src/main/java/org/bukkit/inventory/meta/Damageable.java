// Stand-in for the Bukkit API (org.bukkit.inventory.meta.Damageable); not the real library.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {

    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);

    @Override
    Damageable clone();
}
