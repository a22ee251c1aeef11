// Stand-in host: one attribute of a player (base value only; no modifiers in the stand-in).
package standin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

final class StandinAttributeInstance implements AttributeInstance {

    private final Attribute attribute;
    private final double defaultValue;
    private volatile double base;

    StandinAttributeInstance(Attribute attribute, double defaultValue) {
        this.attribute = attribute;
        this.defaultValue = defaultValue;
        this.base = defaultValue;
    }

    @Override
    public double getValue() {
        return base;
    }
}
