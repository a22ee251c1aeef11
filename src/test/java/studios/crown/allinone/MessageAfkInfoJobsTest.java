/*
 * Exercises private messages, replies, ignore lists, AFK handling and the near, whois and top
 * commands. All tests share one harness, started once for the class in a static root. Each test
 * therefore joins players under its own name prefix, so players from other tests do not affect its
 * results. start writes the message settings before the plugin starts. The idle test changes AFK
 * settings mid-run, reloads, and restores them in a finally block. awaitLong polls the server for
 * conditions that only the periodic AFK sweep can make true.
 */
package studios.crown.allinone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static studios.crown.allinone.PluginHarness.sawLine;
import static studios.crown.allinone.PluginHarness.service;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;
import studios.crown.allinone.api.placeholder.PlaceholderService;
import studios.crown.allinone.api.player.PlayerDataService;

/** The message, afk and info jobs, run in the stand-in host behind the licence gate. */
class MessageAfkInfoJobsTest {

    @TempDir
    static Path root;
    static PluginHarness harness;

    @BeforeAll
    static void start() {
        // A rate limit of 0 lets messageJob send its many messages back to back without any being
        // refused.
        PluginHarness.setting(root, "modules/message.yml", "rate-limit-seconds", 0);
        // Two seconds matches the 50-tick wait in replyTargetsExpireAndFollowThePartner: 50 ticks
        // at 20 per second is 2.5 seconds, just past the timeout.
        PluginHarness.setting(root, "modules/message.yml", "reply-target-timeout-seconds", 2);
        harness = PluginHarness.started(root);
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    @Test
    void messageJob() {
        // The Msg prefix keeps these names apart from players joined by the other tests on the
        // shared server.
        StandinPlayer alice = harness.join("MsgAlice");
        StandinPlayer bob = harness.join("MsgBob");
        // The sender sees the target's name after the arrow, and the recipient sees the sender's
        // name before it.
        harness.expect(alice, "msg MsgBob hello there", "[me -> MsgBob] hello there");
        harness.awaitMessage(bob, "[MsgAlice -> me] hello there");
        // bob's /r reaches MsgAlice because her message set his reply target.
        harness.expect(bob, "r hi back", "[me -> MsgAlice] hi back");
        harness.awaitMessage(alice, "[MsgBob -> me] hi back");
        // Each alias must behave exactly like /msg.
        for (String alias : new String[] {"tell", "whisper", "w", "m"}) {
            harness.expect(alice, alias + " MsgBob via " + alias, "[me -> MsgBob] via " + alias);
        }
        // These are refusals: an absent target, blank text, 257 characters of text, and a message
        // to oneself.
        harness.expect(alice, "msg Nobody hey", "No player named Nobody is online");
        harness.expect(alice, "msg MsgBob    ", "incomplete command");
        harness.expect(alice, "msg MsgBob " + "x".repeat(257), "empty or too long");
        harness.expect(alice, "msg MsgAlice me", "cannot message yourself");

        // The console messages a player, who replies to the console.
        var console = harness.server.console();
        harness.expect(console, "msg MsgAlice from console", "[me -> MsgAlice] from console");
        // A player who received a message from the console replies to it, and it is shown as
        // CONSOLE.
        harness.expect(alice, "reply to console", "[me -> CONSOLE] to console");
        harness.awaitMessage(console, "[MsgAlice -> me] to console");
        harness.expect(console, "r back again", "[me -> MsgAlice] back again");

        harness.expect(bob, "msgtoggle", "no longer accept");
        // With private messages toggled off, the recipient is reported as not online, the same
        // answer as for an absent player.
        harness.expect(alice, "msg MsgBob still there?", "No player named MsgBob is online");
        harness.expect(bob, "msgtoggle", "now accept");
        harness.expect(alice, "msg MsgBob back", "[me -> MsgBob] back");
    }

    @Test
    void ignoreJobKeepsTheListAcrossARejoin() {
        StandinPlayer carol = harness.join("IgnCarol");
        StandinPlayer dave = harness.join("IgnDave");
        harness.expect(dave, "ignore IgnCarol", "now ignoring IgnCarol");
        // The ignored sender gets the same "not online" answer, and the ignorer never receives the
        // text.
        harness.expect(carol, "msg IgnDave psst", "No player named IgnDave is online");
        assertFalse(sawLine(dave, "psst"));
        harness.expect(dave, "ignore list", "ignoring 1 player(s): IgnCarol");
        harness.expect(dave, "ignore IgnDave", "cannot ignore yourself");
        harness.expect(dave, "ignore Ghost", "No player named Ghost");

        harness.quit(dave);
        // After bob quits and rejoins, the ignore entry is still in force, so it is stored beyond
        // the session.
        StandinPlayer back = harness.join("IgnDave");
        harness.expect(carol, "msg IgnDave psst again", "No player named IgnDave is online");
        // Ignoring an ignored name again removes it from the list.
        harness.expect(back, "ignore IgnCarol", "no longer ignoring IgnCarol");
        harness.expect(carol, "msg IgnDave hello", "[me -> IgnDave] hello");
        harness.expect(back, "ignore", "not ignoring anyone");
    }

    @Test
    void replyTargetsExpireAndFollowThePartner() {
        StandinPlayer erin = harness.join("RepErin");
        StandinPlayer finn = harness.join("RepFinn");
        StandinPlayer gail = harness.join("RepGail");
        // A freshly joined player has no reply target.
        harness.expect(erin, "r anyone?", "nobody to reply to");
        harness.expect(erin, "msg RepFinn one", "[me -> RepFinn] one");
        harness.server.waitTicks(50); // past the 2-second reply timeout
        harness.expect(finn, "r too late", "nobody to reply to");

        // The partner quitting drops the reply target.
        harness.expect(gail, "msg RepFinn two", "[me -> RepFinn] two");
        // gail's quit clears finn's reply target, even though the two-second timeout has not run
        // out.
        harness.quit(gail);
        harness.expect(finn, "r gone", "nobody to reply to");
        // An ignoring recipient blocks the reply too, while a bypass holder gets through.
        harness.expect(erin, "ignore RepFinn", "now ignoring RepFinn");
        harness.expect(finn, "msg RepErin hi", "No player named RepErin is online");
        // The bypass permission lets a message through to a player who ignores the sender.
        finn.grant("crownstudios.msg.bypass.ignore");
        harness.expect(finn, "msg RepErin staff here", "[me -> RepErin] staff here");
    }

    @Test
    void afkJobEndsOnActivityAndCreditsTheProfile() {
        StandinPlayer hana = harness.join("AfkHana");
        StandinPlayer ivan = harness.join("AfkIvan");
        PlaceholderService placeholders = service(PlaceholderService.class);
        harness.expect(hana, "afk brb coffee", "AfkHana is now AFK: brb coffee");
        harness.awaitMessage(ivan, "AfkHana is now AFK: brb coffee");
        assertEquals(Optional.of("true"), harness.server.sync(() -> placeholders.resolve(hana, "afk")));
        // 25 ticks is about 1.25 seconds, so the AFK time credited at the check below is at least
        // one second.
        harness.server.waitTicks(25);
        Location here = hana.getLocation();
        // Moving two blocks away counts as activity and ends AFK.
        hana.move(here.clone().add(2, 0, 0));
        harness.awaitMessage(hana, "AfkHana is no longer AFK");
        assertEquals(Optional.of("false"), harness.server.sync(() -> placeholders.resolve(hana, "afk")));
        // The time spent AFK is added to the player's stored profile, not only to the live state.
        assertTrue(service(PlayerDataService.class).afkTime(hana.getUniqueId()).compareTo(Duration.ofSeconds(1)) >= 0);

        // Chat and any command other than /afk end AFK; /afk itself toggles.
        hana.command("afk");
        harness.awaitMessage(hana, "AfkHana is now AFK.");
        // Messages are cleared before the chat line so that awaitMessage matches only the new "no
        // longer AFK" line, not the earlier one.
        hana.clearMessages();
        hana.sendChat("back again");
        harness.awaitMessage(hana, "AfkHana is no longer AFK");
        hana.command("afk");
        hana.clearMessages();
        hana.command("ignore list");
        harness.awaitMessage(hana, "AfkHana is no longer AFK");

        // Another player's status, with a reason, by someone holding afk.use.others.
        ivan.grant("crownstudios.afk.use.others");
        harness.expect(ivan, "afk AfkHana in a meeting", "AfkHana is now AFK: in a meeting");
        // The target receives the broadcast line without the reason, while the command's sender
        // sees it with the reason.
        harness.awaitMessage(ivan, "AfkHana is now AFK.");
        // Naming the same AFK player again toggles them back.
        harness.expect(ivan, "afk AfkHana", "AfkHana is no longer AFK.");
        // A first word naming nobody online is the sender's own reason.
        harness.expect(ivan, "afk Nobody home", "AfkIvan is now AFK: Nobody home");
    }

    @Test
    void idlePlayersGoAfkAndAreKicked() {
        StandinPlayer jack = harness.join("IdleJack");
        StandinPlayer kim = harness.join("IdleKim");
        kim.grant("crownstudios.afk.bypass.kick");
        // One-second thresholds take effect only through the reload on the next line.
        PluginHarness.setting(root, "modules/afk.yml", "auto-afk-after-seconds", 1);
        PluginHarness.setting(root, "modules/afk.yml", "kick-after-seconds", 1);
        harness.expect(harness.server.console(), "crownstudios reload", "Reloaded");
        try {
            // The sweep runs every five seconds: one marks them AFK, a later one kicks.
            awaitLong(() -> sawLine(jack, "IdleJack is now AFK."), "IdleJack never went AFK");
            awaitLong(() -> !jack.isOnline(), "IdleJack was never kicked");
            assertTrue(sawLine(jack, "kicked for being AFK"));
            assertTrue(kim.isOnline(), "the kick bypass holder stays");
        } finally {
            // This runs in finally, so even a failed wait restores these values for the other
            // tests still sharing the server.
            PluginHarness.setting(root, "modules/afk.yml", "auto-afk-after-seconds", 300);
            PluginHarness.setting(root, "modules/afk.yml", "kick-after-seconds", 0);
            harness.expect(harness.server.console(), "crownstudios reload", "Reloaded");
        }
    }

    /** Waits up to 15 seconds: the AFK sweep runs every five. */
    private static void awaitLong(BooleanSupplier condition, String failure) {
        // Fifteen seconds covers three five-second sweeps. The condition is checked through
        // server.sync every 5 ticks, and the test fails once the deadline passes.
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!harness.server.sync(condition::getAsBoolean)) {
            assertTrue(System.nanoTime() < end, failure);
            harness.server.waitTicks(5);
        }
    }

    @Test
    void infoJob() {
        StandinPlayer lena = harness.join("InfoLena");
        StandinPlayer mia = harness.join("InfoMia");
        StandinPlayer ned = harness.join("InfoNed");
        lena.setOp(true);
        // The players are moved 1000 blocks out so that players from other tests, who stay near
        // the original spawn, are not counted.
        Location spawn = lena.getLocation().add(1000, 0, 1000);
        lena.move(spawn);
        mia.move(spawn.clone().add(12, 0, 0));
        ned.move(spawn.clone().add(60, 0, 0));

        // With no radius, the range is 100 blocks. InfoMia at 12 and InfoNed at 60 both count,
        // giving 2.
        harness.expect(lena, "near", "Players within 100 blocks (2)");
        harness.awaitMessage(lena, "InfoMia (12m)");
        // At radius 20 only InfoMia at 12 counts, and at radius 5 nobody does.
        harness.expect(lena, "near 20", "Players within 20 blocks (1)");
        harness.expect(lena, "near 5", "No players within 5 blocks");
        // Centred on InfoNed at +60, InfoMia at +12 is 48 blocks away, inside 50.
        harness.expect(lena, "near 50 InfoNed", "Players within 50 blocks (1)");
        harness.awaitMessage(lena, "InfoMia (48m)");
        harness.expect(lena, "near 10 Nobody", "No player named Nobody is online");

        harness.expect(lena, "whois InfoMia", "About InfoMia");
        harness.awaitMessage(lena, "Status: online");
        harness.awaitMessage(lena, "AFK: no");
        harness.quit(ned);
        // whois still answers for a player who has quit, with an offline status.
        harness.expect(lena, "whois InfoNed", "Status: offline");
        harness.expect(lena, "whois Nobody", "No player named Nobody");

        // Dropping 20 blocks and then running /top must land the player at block y 65.
        lena.move(spawn.clone().add(0, -20, 0));
        harness.expect(lena, "top", "Teleported to the top");
        assertEquals(65, lena.getLocation().getBlockY());
        // A second /top from the top position is refused.
        harness.expect(lena, "top", "already at the top");
    }
}
