package studios.crown.allinone.api.message;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Resolves message keys and parses the resulting MiniMessage into components.
 */
public interface MessageService {

    /** The message for this key. */
    Component component(String key, TagResolver... resolvers);

    /** Like {@link #component}, for keys whose value is a list of lines. */
    List<Component> components(String key, TagResolver... resolvers);

    /** Sends the message for this key to the audience. */
    void send(Audience audience, String key, TagResolver... resolvers);

    /** The message prefix. */
    Component prefix();

    /** Parses one arbitrary MiniMessage string. */
    Component parse(String miniMessage, TagResolver... resolvers);

    /** Whether this key has a message. */
    boolean contains(String key);

    /** Keys that were requested but not found. */
    Set<String> missingKeys();
}
