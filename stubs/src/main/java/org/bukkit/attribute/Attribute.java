// Stand-in for the Bukkit API (org.bukkit.attribute.Attribute); not the real library.
package org.bukkit.attribute;

public interface Attribute {

    Attribute MAX_HEALTH = new AttributeKey("max_health");
}

/** The stand-in's one implementation: a named key. */
final class AttributeKey implements Attribute {

    private final String key;

    AttributeKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "minecraft:" + key;
    }
}
