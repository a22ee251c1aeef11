package studios.crown.allinone.core.permission;

import java.util.Locale;

import org.bukkit.permissions.Permissible;

/**
 * The full permission catalogue of every built-in module, collected in one place.
 *
 * <p>The naming convention is {@code crownstudios.<module>.<action>}. Keeping the nodes together means a
 * reviewer can read the whole surface in one screenful. Parametrised nodes (warp destinations, kits, tiered
 * limits) live as helpers.
 *
 * <p>Use-vs-bypass conventions:
 *
 * <ul>
 *   <li><b>use</b> — the ability to do a thing at all;</li>
 *   <li><b>others</b> — act on another player;</li>
 *   <li><b>bypass.*</b> — skip cooldown, cost, distance, world rules or a restriction;</li>
 *   <li><b>{@code .see}</b> — visibility of otherwise concealed state (e.g. vanished players).</li>
 * </ul>
 */
public final class Nodes {

    /** Shared prefix; every node starts with it. */
    public static final String PREFIX = Permissions.ROOT + ".";

    // ----- Spawn -----
    public static final String SPAWN_USE = PREFIX + "spawn.use";
    /**
     * Nested under spawn.use rather than placed beside it, matching the ".others" shape every
     * module here uses.
     */
    public static final String SPAWN_OTHERS = PREFIX + "spawn.use.others";
    public static final String SPAWN_SET = PREFIX + "spawn.set";

    // ----- Homes -----
    public static final String HOME_USE = PREFIX + "home.use";
    public static final String HOME_OTHERS = PREFIX + "home.use.others";
    public static final String HOME_SET = PREFIX + "home.set";
    public static final String HOME_DELETE = PREFIX + "home.delete";
    /** Delete other players' homes. */
    public static final String HOME_DELETE_OTHERS = PREFIX + "home.delete.others";
    /** List your own homes. */
    public static final String HOME_LIST = PREFIX + "home.list";
    /** List another player's homes. */
    public static final String HOME_LIST_OTHERS = PREFIX + "home.list.others";
    /** Prefix for the tiered home-limit nodes ({@code crownstudios.home.limit.<n>}). */
    public static final String HOME_LIMIT_PREFIX = PREFIX + "home.limit.";
    /** Unlimited homes, overriding every tiered limit node. */
    public static final String HOME_LIMIT_UNLIMITED = HOME_LIMIT_PREFIX + "unlimited";

    // ----- Warps -----
    public static final String WARP_USE = PREFIX + "warp.use";
    /**
     * Shares the warp.use. prefix that warpNode builds on, so warpNode("others") returns this
     * exact string.
     */
    public static final String WARP_OTHERS = PREFIX + "warp.use.others";
    /** Prefix of the per-warp use nodes ({@code crownstudios.warp.use.<name>}). */
    public static final String WARP_USE_PREFIX = PREFIX + "warp.use.";
    /**
     * Setting and deleting warps sit beside warp.use, not under it, and are separate from the
     * per-warp nodes.
     */
    public static final String WARP_SET = PREFIX + "warp.set";
    public static final String WARP_DELETE = PREFIX + "warp.delete";
    /** List warps. */
    public static final String WARP_LIST = PREFIX + "warp.list";

    // ----- Teleport requests -----
    public static final String TPA_SEND = PREFIX + "tpa.send";
    /**
     * Separate from tpa.send, so either can be granted without the other.
     */
    public static final String TPA_HERE = PREFIX + "tpa.here";
    public static final String TPA_ACCEPT = PREFIX + "tpa.accept";
    public static final String TPA_DENY = PREFIX + "tpa.deny";

    // ----- Back -----
    public static final String BACK_USE = PREFIX + "back.use";
    public static final String BACK_OTHERS = PREFIX + "back.use.others";
    /** Allows {@code /back} to recall death locations. */
    public static final String BACK_ON_DEATH = PREFIX + "back.ondeath";

    // ----- RTP -----
    public static final String RTP_USE = PREFIX + "rtp.use";
    public static final String RTP_WORLD = PREFIX + "rtp.world";
    public static final String RTP_OTHERS = PREFIX + "rtp.use.others";
    /** Skips the RTP cooldown. */
    public static final String RTP_BYPASS_COOLDOWN = PREFIX + "rtp.bypass.cooldown";
    /** Skips the RTP cost. */
    public static final String RTP_BYPASS_COST = PREFIX + "rtp.bypass.cost";

    // ----- Kits -----
    /** Prefix of the per-kit use nodes ({@code crownstudios.kit.use.<id>}). */
    public static final String KIT_USE_PREFIX = PREFIX + "kit.use.";
    /**
     * Sits outside kit.use., so kitNode can never produce it; kitNode("give") gives
     * crownstudios.kit.use.give instead.
     */
    public static final String KIT_GIVE = PREFIX + "kit.give";
    /** List kits. */
    public static final String KIT_LIST = PREFIX + "kit.list";

    // ----- Messaging -----
    public static final String MSG_SEND = PREFIX + "msg.send";
    /** Reply to the last private message. */
    public static final String MSG_REPLY = PREFIX + "msg.reply";
    /**
     * Same string as Permissions.bypass("msg", "ignore"); the constant and the builder must stay
     * in step.
     */
    public static final String MSG_BYPASS_IGNORE = PREFIX + "msg.bypass.ignore";

    // ----- Ignore -----
    public static final String IGNORE_USE = PREFIX + "ignore.use";
    /** Can never be blocked by {@code /ignore}. */
    public static final String IGNORE_EXEMPT = PREFIX + "ignore.exempt";

    // ----- AFK -----
    public static final String AFK_USE = PREFIX + "afk.use";
    public static final String AFK_OTHERS = PREFIX + "afk.use.others";
    public static final String AFK_BYPASS_KICK = PREFIX + "afk.bypass.kick";

    // ----- Fly -----
    public static final String FLY_USE = PREFIX + "fly.use";
    public static final String FLY_OTHERS = PREFIX + "fly.use.others";
    public static final String FLY_BYPASS_WORLD = PREFIX + "fly.bypass.world";

    // ----- Combat effects -----
    public static final String GOD_USE = PREFIX + "god.use";
    /**
     * Each effect has its own use node and .others child, so heal.use.others grants nothing for
     * god or feed.
     */
    public static final String GOD_OTHERS = PREFIX + "god.use.others";
    public static final String HEAL_USE = PREFIX + "heal.use";
    public static final String HEAL_OTHERS = PREFIX + "heal.use.others";
    public static final String FEED_USE = PREFIX + "feed.use";
    public static final String FEED_OTHERS = PREFIX + "feed.use.others";

    // ----- Repair -----
    public static final String REPAIR_HAND = PREFIX + "repair.hand";
    /**
     * Separate from repair.hand rather than nested under it, so each is checked on its own.
     */
    public static final String REPAIR_ALL = PREFIX + "repair.all";

    // ----- Inventory -----
    public static final String HAT_USE = PREFIX + "hat.use";
    /** Clear own inventory; use.others lets an admin clear another player's. */
    public static final String CLEAR_USE = PREFIX + "clear.use";
    public static final String CLEAR_OTHERS = PREFIX + "clear.use.others";
    /** Allowed to kill themselves with {@code /suicide}. */
    public static final String SUICIDE_USE = PREFIX + "suicide.use";

    // ----- Container views -----
    public static final String ENDERCHEST_USE = PREFIX + "enderchest.use";
    /** Open another player's ender chest. */
    public static final String ENDERCHEST_OTHERS = PREFIX + "enderchest.use.others";
    public static final String INVSEE_USE = PREFIX + "invsee.use";
    /** Edit a target's inventory rather than viewing it read-only. */
    public static final String INVSEE_MODIFY = PREFIX + "invsee.modify";
    /** Cannot be inspected (or edited). */
    public static final String INVSEE_EXEMPT = PREFIX + "invsee.exempt";

    // ----- Information -----
    public static final String NEAR_USE = PREFIX + "near.use";
    public static final String NEAR_OTHERS = PREFIX + "near.use.others";
    /**
     * The rule segment is "max-radius", so Permissions.bypass("near", "max-radius") yields this
     * same node; renaming either side breaks that match.
     */
    public static final String NEAR_BYPASS_RADIUS = PREFIX + "near.bypass.max-radius";
    public static final String WHOIS_USE = PREFIX + "whois.use";
    /** Full details rather than the basic summary. */
    public static final String WHOIS_DETAILED = PREFIX + "whois.detailed";
    public static final String TOP_USE = PREFIX + "top.use";

    // ----- Nicknames -----
    public static final String NICK_USE = PREFIX + "nick.use";
    public static final String NICK_OTHERS = PREFIX + "nick.use.others";
    /** Colour codes in nicknames. */
    public static final String NICK_COLOR = PREFIX + "nick.color";
    /** Bold / italic / ... formatting. */
    public static final String NICK_FORMAT = PREFIX + "nick.format";
    /**
     * Bypass nodes follow <module>.bypass.<rule>, the shape Permissions.bypass builds.
     */
    public static final String NICK_BYPASS_LENGTH = PREFIX + "nick.bypass.length";
    public static final String NICK_BYPASS_UNIQUE = PREFIX + "nick.bypass.unique";

    // ----- Broadcast -----
    public static final String BROADCAST_USE = PREFIX + "broadcast.use";
    /** Colour codes allowed in broadcast text. */
    public static final String BROADCAST_FORMAT = PREFIX + "broadcast.format";

    // ----- Sudo -----
    public static final String SUDO_USE = PREFIX + "sudo.use";
    /** Cannot be made to run commands or chat through {@code /sudo}. */
    public static final String SUDO_EXEMPT = PREFIX + "sudo.exempt";

    // ----- Vanish -----
    public static final String VANISH_USE = PREFIX + "vanish.use";
    /** Vanish / unvanish another player. */
    public static final String VANISH_OTHERS = PREFIX + "vanish.use.others";
    /** See vanished players. */
    public static final String VANISH_SEE = PREFIX + "vanish.see";

    /**
     * Throwing, not just hiding the constructor, makes reflective instantiation fail too.
     */
    private Nodes() {
        throw new AssertionError("Utility class");
    }

    /**
     * The per-warp use node for a given warp name.
     *
     * @param warpName the warp name (lower-cased in the node)
     * @return e.g. {@code crownstudios.warp.use.spawn}
     */
    public static String warpNode(String warpName) {
        // Locale.ROOT keeps the node the same whatever the server's default locale; under a
        // Turkish locale "I" would otherwise lower-case to a dotless i. A null name throws
        // NullPointerException. Example: "Spawn" gives crownstudios.warp.use.spawn.
        return WARP_USE_PREFIX + warpName.toLowerCase(Locale.ROOT);
    }

    /**
     * The use node for a given kit id.
     *
     * @param kitId the kit id (lower-cased in the node)
     * @return e.g. {@code crownstudios.kit.use.starter}
     */
    public static String kitNode(String kitId) {
        // Same lower-casing as warpNode: "Starter" and "starter" map to one node, so kits
        // differing only in case share a permission.
        return KIT_USE_PREFIX + kitId.toLowerCase(Locale.ROOT);
    }

    /**
     * Resolves a tiered numeric limit from the subject's permission <em>suffixes</em> ({@code <prefix>N}):
     * the unlimited node grants {@link Integer#MAX_VALUE}, an explicit node grants its number (the
     * highest one held), and with none held the supplied default applies.
     *
     * @see Permissions#tieredLimit
     */
    public static int tieredLimit(Permissible holder, String nodePrefix, String unlimitedNode, int defaultLimit) {
        // Delegates rather than copying the logic, so both entry points resolve limits
        // identically.
        return Permissions.tieredLimit(holder, nodePrefix, unlimitedNode, defaultLimit);
    }
}
