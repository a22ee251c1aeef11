// Stand-in for the Bukkit API (org.bukkit.permissions.PermissionDefault); not the real library.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE("true"),
    FALSE("false"),
    OP("op", "isop", "operator", "isoperator", "admin", "isadmin"),
    NOT_OP("!op", "notop", "!operator", "notoperator", "!admin", "notadmin");

    private final String[] names;

    PermissionDefault(String... names) {
        this.names = names;
    }

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    public static PermissionDefault getByName(String name) {
        // Bukkit drops all but a-z and '!'; here only whitespace and underscores go, so 'is-op'
        // gives null.
        String key = name.toLowerCase(Locale.ENGLISH).replaceAll("[\\s_]", "");
        for (PermissionDefault value : values()) {
            for (String alias : value.names) {
                if (alias.equals(key)) {
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return names[0];
    }
}
