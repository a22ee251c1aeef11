package studios.crown.allinone.api.item;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Public description of one registered custom item, immutable.
 */
public record CustomItem(
        /** The id the item was registered under. */
        String id,

        /** The name it is given. */
        String displayName,

        /** Whether the item stacks. */
        boolean stackable,

        /** Whether the item may be placed as a block. */
        boolean placeable,

        /** Whether the item can be used as a recipe ingredient. */
        boolean craftIngredient,

        /** What using it does, if it does anything at all. */
        Optional<Ability> ability) {

    /**
     * @param id              the item's id
     * @param displayName     its name
     * @param stackable       as above
     * @param placeable       as above
     * @param craftIngredient as above
     * @param ability         use behaviour, if any
     */
    public CustomItem {
        // ability must be Optional.empty(), not null, for an item that does nothing when used; id
        // and displayName must be non-null too.
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(ability, "ability");
    }

    /**
     * Use behaviour.
     *
     * @param consoleCommands commands the console runs for the holder
     * @param playerCommands  commands the holder runs themselves
     * @param cooldown        between uses
     * @param permission      needed to use it, empty for everyone
     * @param consume         whether the item goes when it is used
     * @param message         shown after it fires, empty for nothing
     * @param sound           played when it fires, empty for none
     */
    public record Ability(
            List<String> consoleCommands,
            List<String> playerCommands,
            Duration cooldown,
            Optional<String> permission,
            boolean consume,
            Optional<String> message,
            Optional<String> sound) {

        /**
         * Both command lists are copied, so the ability cannot change after construction, and a
         * null list or null command throws NullPointerException. cooldown must be non-null. An
         * absent permission, message or sound is Optional.empty(), never null.
         */
        public Ability {
            consoleCommands = List.copyOf(consoleCommands);
            playerCommands = List.copyOf(playerCommands);
            Objects.requireNonNull(cooldown, "cooldown");
            Objects.requireNonNull(permission, "permission");
            Objects.requireNonNull(message, "message");
            Objects.requireNonNull(sound, "sound");
        }
    }
}
