package studios.crown.allinone.core.permission;

import java.util.Locale;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Permission-node builder enforcing the {@code crownstudios.<module>.<action>} convention.
 */
public final class Permissions {

    /** Root namespace for every Crown Studios plugin permission. */
    public static final String ROOT = "crownstudios";

    // ----- Core administration ------------------------------------------------------------

    /** Required for the admin command tree. */
    public static final String ADMIN_USE = ROOT + ".admin.use";
    /**
     * Built by plain concatenation rather than node(), so these already lower-case strings skip
     * lower-casing.
     */
    public static final String ADMIN_VERSION = ROOT + ".admin.version";
    public static final String ADMIN_RELOAD = ROOT + ".admin.reload";
    public static final String ADMIN_MODULES = ROOT + ".admin.modules";
    public static final String ADMIN_DEBUG = ROOT + ".admin.debug";
    public static final String ADMIN_CACHE = ROOT + ".admin.cache";
    public static final String ADMIN_DATABASE = ROOT + ".admin.database";

    private Permissions() {
        throw new AssertionError("Utility class");
    }

    /**
     * Builds a nested node {@code crownstudios.<module>.<action>}.
     *
     * @param moduleId the owning module id, e.g. {@code "homes"}
     * @param action   the action, e.g. {@code "teleport"}
     * @return e.g. {@code crownstudios.homes.teleport}
     */
    public static String node(String moduleId, String action) {
        // Both parts are lower-cased with Locale.ROOT; dots inside either are kept, so an action
        // "a.b" adds an extra segment. Null arguments throw NullPointerException.
        return ROOT + "." + moduleId.toLowerCase(Locale.ROOT) + "." + action.toLowerCase(Locale.ROOT);
    }

    /**
     * Builds an "affect other players" node {@code crownstudios.<module>.<action>.others}.
     *
     * @param moduleId the owning module id
     * @param action   the action, e.g. {@code "teleport"}
     * @return e.g. {@code crownstudios.homes.teleport.others}
     */
    public static String others(String moduleId, String action) {
        return node(moduleId, action) + ".others";
    }

    /**
     * Builds a bypass node {@code crownstudios.<module>.bypass.<rule>}.
     *
     * @param moduleId the owning module id
     * @param rule     the rule being bypassed, e.g. {@code "maintenance"}
     * @return e.g. {@code crownstudios.maintenance.bypass.maintenance}
     */
    public static String bypass(String moduleId, String rule) {
        // Builds the string itself instead of calling node(), but with the same lower-casing, so
        // bypass("near", "max-radius") equals NEAR_BYPASS_RADIUS.
        return ROOT + "." + moduleId.toLowerCase(Locale.ROOT) + ".bypass." + rule.toLowerCase(Locale.ROOT);
    }

    /**
     * Resolves a tiered numeric limit for a subject from their permission <em>suffixes</em>, in priority
     * order:
     *
     * <ol>
     *   <li>the <em>unlimited</em> node grants {@link Integer#MAX_VALUE};</li>
     *   <li>otherwise the <em>highest</em> numeric {@code <nodePrefix><N>} suffix granted wins;</li>
     *   <li>with none held, the caller's {@code defaultLimit} applies.</li>
     * </ol>
     *
     * @param holder       the subject (player or console)
     * @param nodePrefix   the tiered prefix, ending in the separator, e.g. {@code crownstudios.home.limit.}
     * @param unlimitedNode the exact "unlimited" node granting {@link Integer#MAX_VALUE}
     * @param defaultLimit the limit used when no tiered node is held
     * @return the resolved limit
     */
    public static int tieredLimit(Permissible holder, String nodePrefix, String unlimitedNode, int defaultLimit) {
        // Checked first, so unlimited wins even when numeric tiers are also held.
        if (holder.hasPermission(unlimitedNode)) {
            return Integer.MAX_VALUE;
        }
        // Sentinel for "no tier found"; a tier of exactly Integer.MIN_VALUE can't be told apart
        // from it and falls back to the default.
        int highest = Integer.MIN_VALUE;
        for (PermissionAttachmentInfo attachment : holder.getEffectivePermissions()) {
            // Nodes set to false are skipped, so a negated tier never raises the limit.
            if (!attachment.getValue() || !attachment.getPermission().startsWith(nodePrefix)) {
                continue;
            }
            String suffix = attachment.getPermission().substring(nodePrefix.length());
            try {
                // Example: holding limit.3, limit.10 and limit.vip gives 10. Suffixes like "5.x"
                // or values beyond int range throw and are ignored; negative numbers parse and
                // count.
                highest = Math.max(highest, Integer.parseInt(suffix));
            } catch (NumberFormatException ignored) {
                // A non-numeric suffix is not a tier; ignore it.
            }
        }
        return highest == Integer.MIN_VALUE ? defaultLimit : highest;
    }
}
