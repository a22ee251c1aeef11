// Stand-in for the Bukkit API (org.bukkit.attribute.AttributeInstance); not the real library.
package org.bukkit.attribute;

public interface AttributeInstance {

    Attribute getAttribute();

    double getBaseValue();

    void setBaseValue(double value);

    double getValue();

    double getDefaultValue();
}
