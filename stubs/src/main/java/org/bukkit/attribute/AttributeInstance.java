// Stand-in for the Bukkit API (org.bukkit.attribute.AttributeInstance); not the real library.
package org.bukkit.attribute;

public interface AttributeInstance {

    double getValue();
}
