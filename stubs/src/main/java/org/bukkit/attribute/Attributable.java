// Stand-in for the Bukkit API (org.bukkit.attribute.Attributable); not the real library.
package org.bukkit.attribute;

import org.jetbrains.annotations.Nullable;

public interface Attributable {
    @Nullable AttributeInstance getAttribute(Attribute attribute);
}
