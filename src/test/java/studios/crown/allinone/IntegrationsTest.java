/*
 * Checks the plugin's bridges to PlaceholderAPI and Votifier, each with and without that plugin
 * present in the test server. The first two tests write a message setting into a fresh root before
 * starting the harness. Whether "PlaceholderAPI" is passed to PluginHarness.started decides
 * whether the crownstudios keys become visible to PlaceholderAPI, and whether foreign keys inside
 * the plugin's own messages get filled. The vote test swaps in a recording VoteService and adds
 * Votifier only after a first bind attempt. This shows that binding depends on Votifier being
 * present when bind is called.
 */
package studios.crown.allinone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import standin.StandinPlayer;
import studios.crown.allinone.api.vote.VoteService;
import studios.crown.allinone.integration.votifier.VotifierBridge;

/** The PlaceholderAPI and Votifier bridges, with those plugins shown as enabled in the stand-in host or not. */
class IntegrationsTest {

    /**
     * The six keys are joined by '|' so that one setPlaceholders call resolves them all. Splitting
     * the result on the pipe then gives positions 0 to 5 in this order.
     */
    private static final String KEYS = "%crownstudios_online%|%crownstudios_playtime%|%crownstudios_first_join%|"
            + "%crownstudios_nickname%|%crownstudios_vanished%|%crownstudios_afk%";
    /**
     * One message mixes the plugin's own <home> tag, a foreign expansion key and the plugin's own
     * nickname key. A single line therefore shows which kinds of placeholder were filled.
     */
    private static final String SET_HOME = "<green>Home <home> set by %foreign_rank% (%crownstudios_nickname%).";

    /**
     * This is an instance field, so each test gets its own empty directory, and settings never
     * leak between tests.
     */
    @TempDir
    Path root;

    /** A foreign expansion: %foreign_<params>% resolves to "Captain-<params>". */
    private static final class Foreign extends PlaceholderExpansion {
        /**
         * PlaceholderAPI routes %foreign_...% keys to this expansion and passes the text after the
         * underscore to onRequest.
         */
        public String getIdentifier() {
            return "foreign";
        }

        public String getAuthor() {
            return "test";
        }

        public String getVersion() {
            return "1";
        }

        @Override
        public String onRequest(OfflinePlayer player, String params) {
            // For example, %foreign_rank% gives params "rank" and so "Captain-rank", the text
            // expected in the /sethome reply.
            return "Captain-" + params;
        }
    }

    @Test
    void placeholdersResolveBothWaysWithPlaceholderApi() {
        // The setting is written before start so that the plugin loads the custom message when it
        // starts.
        PluginHarness.setting(root, "messages.yml", "home.set.success", SET_HOME);
        try (PluginHarness harness = PluginHarness.started(root, "PlaceholderAPI")) {
            StandinPlayer ada = harness.join("ada");
            // Making ada an operator lets her run /nick, /vanish, /afk and /sethome.
            harness.server.sync(() -> ada.setOp(true));
            harness.expect(ada, "/nick Ada", "Your nickname is now");
            // Only ada is online, so "online" is 1. Playtime must be digits followed by "s",
            // first_join must come back without an unresolved '%', and the nickname set above must
            // appear.
            String[] values = harness.server.sync(() -> PlaceholderAPI.setPlaceholders(ada, KEYS)).split("\\|");
            assertEquals("1", values[0]);
            assertTrue(values[1].matches("\\d+s"), values[1]);
            assertFalse(values[2].contains("%"), values[2]);
            assertEquals(List.of("Ada", "false", "false"), List.of(values[3], values[4], values[5]));

            harness.run(ada, "/vanish");
            harness.expect(ada, "/afk", "now AFK");
            harness.server.waitTicks(1); // values are memoised for one tick
            assertEquals("true|true", harness.server.sync(() ->
                    PlaceholderAPI.setPlaceholders(ada, "%crownstudios_vanished%|%crownstudios_afk%")));

            // The expansion is registered after the plugin has started, yet the next message still
            // resolves it. This shows foreign keys are looked up when the message is sent.
            new Foreign().register();
            harness.expect(ada, "/sethome base", "Home base set by Captain-rank (Ada).");
        }
    }

    @Test
    void nothingBindsWithoutPlaceholderApi() {
        PluginHarness.setting(root, "messages.yml", "home.set.success", SET_HOME);
        // No plugin names are passed, so PlaceholderAPI counts as absent even though its classes
        // are loaded.
        try (PluginHarness harness = PluginHarness.started(root)) {
            new Foreign().register();
            StandinPlayer ben = harness.join("ben");
            assertFalse(PlaceholderAPI.isRegistered("crownstudios"));
            // The foreign key stays literal, while <home> and the nickname key are still filled,
            // with the account name because ben set no nickname.
            harness.expect(ben, "/sethome base", "Home base set by %foreign_rank% (ben).");
        }
    }

    @Test
    void votifierBridgeForwardsVotesOnlyWithVotifier() {
        List<List<Object>> received = new ArrayList<>();
        // The proxy records the arguments of every call to any VoteService method and always
        // answers COUNTED. The test thus sees exactly what the bridge forwards.
        VoteService votes = (VoteService) Proxy.newProxyInstance(VoteService.class.getClassLoader(),
                new Class<?>[] {VoteService.class}, (proxy, method, args) -> {
                    received.add(List.of(args));
                    return CompletableFuture.completedFuture(VoteService.Outcome.COUNTED);
                });
        try (PluginHarness harness = PluginHarness.started(root)) {
            var log = LoggerFactory.getLogger("votes");
            // Before Votifier is added, bind returns false.
            assertFalse(harness.server.sync(() -> VotifierBridge.bind(harness.plugin, votes, log)));
            harness.server.addPlugin("Votifier");
            // After Votifier is added, the same bind call succeeds.
            assertTrue(harness.server.sync(() -> VotifierBridge.bind(harness.plugin, votes, log)));
            // The two votes differ only in their address, so any difference in what the bridge
            // forwards comes from the address alone.
            for (String address : new String[] {"127.0.0.1", " "}) {
                harness.server.sync(() -> harness.server.getPluginManager()
                        .callEvent(new VotifierEvent(new Vote("PlanetMinecraft", "cleo", address, "0"))));
            }
            // A blank address travels as no detail.
            assertEquals(List.of(List.of("PlanetMinecraft", "cleo", Optional.of("127.0.0.1")),
                    List.of("PlanetMinecraft", "cleo", Optional.empty())), received);
        }
    }
}
