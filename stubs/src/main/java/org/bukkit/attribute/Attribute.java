// Stand-in for the Bukkit API (org.bukkit.attribute.Attribute); not the real library.
package org.bukkit.attribute;

import java.util.Locale;

public interface Attribute {

    Attribute MAX_HEALTH = new AttributeKey("max_health");
    Attribute MOVEMENT_SPEED = new AttributeKey("movement_speed");
    Attribute ATTACK_DAMAGE = new AttributeKey("attack_damage");
    Attribute ARMOR = new AttributeKey("armor");
    Attribute SCALE = new AttributeKey("scale");

    /** Upper-case constant name, e.g. MAX_HEALTH. */
    String name();
}

/** The stand-in's one implementation: a named key. */
final class AttributeKey implements Attribute {

    private final String key;

    AttributeKey(String key) {
        this.key = key;
    }

    @Override
    public String name() {
        return key.toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return "minecraft:" + key;
    }
}
