package studios.crown.allinone.api.vote;

import java.util.Objects;
import java.util.Optional;

/**
 * One configured voting site. {@code id} is the identifier votes reference; {@code url} is the
 * optional vote link.
 */
public record VoteSite(String id, String displayName, Optional<String> url) {
    /**
     * Only nullness is checked; a site without a link must pass Optional.empty(), not null.
     */
    public VoteSite {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(url, "url");
    }
}
