package studios.crown.allinone.integration.votifier;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import java.util.Optional;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;

import studios.crown.allinone.api.vote.VoteService;

/**
 * Soft bridge to {@code Votifier}: every vote it receives is handed to the {@link VoteService}.
 *
 * <p>No signature of this class names a Votifier type; only the nested listener does, and it is
 * loaded only after the Votifier plugin has been found enabled. Callers can therefore reach
 * {@link #bind} whether Votifier is installed or not.
 */
public final class VotifierBridge {

    /** The plugin name Votifier (and NuVotifier) registers under. */
    private static final String PLUGIN_NAME = "Votifier";

    private VotifierBridge() {
        throw new AssertionError("Utility class");
    }

    /**
     * Starts forwarding votes to {@code votes}.
     *
     * @return false when Votifier is not installed or not enabled; nothing is registered then
     */
    public static boolean bind(Plugin plugin, VoteService votes, Logger log) {
        Plugin votifier = plugin.getServer().getPluginManager().getPlugin(PLUGIN_NAME);
        if (votifier == null || !votifier.isEnabled()) {
            return false;
        }
        // Registered against our plugin, so disabling it unregisters the listener as well.
        plugin.getServer().getPluginManager().registerEvents(new VoteListener(votes, log), plugin);
        log.info("Votifier {} detected; votes are forwarded to the vote service.",
                votifier.getPluginMeta().getVersion());
        return true;
    }

    /** The only class that touches Votifier types. */
    private static final class VoteListener implements Listener {

        private final VoteService votes;
        private final Logger log;

        private VoteListener(VoteService votes, Logger log) {
            this.votes = votes;
            this.log = log;
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onVote(VotifierEvent event) {
            Vote vote = event.getVote();
            String site = vote.getServiceName();
            String player = vote.getUsername();
            // The voter's address, when the site sent one, travels as the vote's detail.
            Optional<String> detail = Optional.ofNullable(vote.getAddress()).filter(address -> !address.isBlank());
            votes.receive(site, player, detail).whenComplete((outcome, error) -> {
                if (error != null) {
                    log.error("Could not record the vote of " + player + " from " + site, error);
                } else if (outcome != VoteService.Outcome.COUNTED) {
                    log.debug("Vote of {} from {} was not counted: {}", player, site, outcome);
                }
            });
        }
    }
}
