package studios.crown.allinone.api.player;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Access to player profiles, from the cache or asynchronously from the profile store. */
public interface ProfileService {

    /** Returns the cached profile, or empty. */
    Optional<PlayerProfile> cached(UUID uuid);

    /** Loads a profile asynchronously. */
    CompletableFuture<Optional<PlayerProfile>> lookup(UUID uuid);

    /** Loads a profile by player name asynchronously; empty if none is found. */
    CompletableFuture<Optional<PlayerProfile>> lookupByName(String name);

    /** Returns the profiles currently held in the cache. */
    Collection<PlayerProfile> loadedProfiles();
}
