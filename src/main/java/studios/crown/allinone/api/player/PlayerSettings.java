package studios.crown.allinone.api.player;

/** Named constants for the player setting keys. */
public final class PlayerSettings {

    /** Whether private messages are accepted. */
    public static final String MESSAGES = "msg-accepting";
    /** Whether teleport requests are accepted. */
    public static final String TELEPORT_REQUESTS = "tpa-accepting";
    /** Whether payments are accepted. */
    public static final String PAYMENTS = "pay-accepting";
    /** Whether friend requests are accepted. */
    public static final String FRIEND_REQUESTS = "friend-requests";
    /** Sound feedback. */
    public static final String SOUNDS = "sounds";
    /** Sounds in GUI views. */
    public static final String GUI_SOUNDS = "gui-sounds";
    /** Join/quit messages. */
    public static final String JOIN_MESSAGES = "join-messages";
    /** Scoreboard visibility. */
    public static final String SCOREBOARD = "scoreboard";
    /** Tab list visibility. */
    public static final String TAB = "tab";
    /** Chat visibility. */
    public static final String CHAT = "chat-visible";
    /** Notification preference. */
    public static final String NOTIFICATIONS = "notifications";
    /** Crate opening animations. */
    public static final String CRATE_ANIMATIONS = "crate-animations";

    /**
     * A holder of constants only, so the constructor is private. The string values are the stored
     * keys, and changing one orphans values already saved under the old key.
     */
    private PlayerSettings() {}
}
