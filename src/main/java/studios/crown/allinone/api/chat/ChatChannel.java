package studios.crown.allinone.api.chat;

import java.util.Objects;
import java.util.Optional;

/**
 * One chat audience.
 *
 * @param id          stable key of the channel.
 * @param displayName shown to players.
 * @param format      the message format of this channel.
 * @param permission  node a player needs for this channel. Empty means public.
 * @param radius      recipient radius in blocks for a local channel; {@code 0} or less means "everyone".
 * @param crossWorld  whether a local channel ignores world boundaries.
 * @param shortcut    the shortcut that switches to this channel, if any.
 * @param logged      whether messages on this channel are logged.
 */
public record ChatChannel(
        String id,
        String displayName,
        String format,
        Optional<String> permission,
        int radius,
        boolean crossWorld,
        Optional<String> shortcut,
        boolean logged) {

    /**
     * Only object components are checked here. Optional components must be Optional.empty(), not
     * null.
     */
    public ChatChannel {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(permission, "permission");
        Objects.requireNonNull(shortcut, "shortcut");
    }

    /** @return whether this channel only reaches players near the sender rather than the whole server. */
    public boolean isLocal() {
        // Matches the radius rule: 0 or any negative radius reaches everyone, so -1 is not local.
        // crossWorld only matters when this returns true.
        return radius > 0;
    }
}
