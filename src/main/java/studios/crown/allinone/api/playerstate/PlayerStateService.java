package studios.crown.allinone.api.playerstate;

import java.util.Locale;

import org.bukkit.entity.Player;

/** Toggleable player states such as flight and god mode. */
public interface PlayerStateService {

    enum State {
        FLY, GOD;

        /**
         * FLY gives "fly" and GOD gives "god".
         */
        public String settingKey() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * CANCELLED and WORLD_DISABLED mean the state was left as it was.
     */
    enum StateResult { CHANGED, UNCHANGED, WORLD_DISABLED, CANCELLED }

    boolean isEnabled(Player player, State state);

    /** Enables or disables a state for the player. */
    StateResult setEnabled(Player player, State state, boolean enabled);

    /** Brings the player's live state in line with the stored preference. */
    void reconcile(Player player);
}
