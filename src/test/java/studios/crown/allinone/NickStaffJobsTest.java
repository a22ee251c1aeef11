/*
 * Covers nicknames, broadcast, sudo and vanish using one harness shared by the whole class. Each
 * test joins players under its own name prefix so they never collide. shown reads a player's
 * display name and list name as plain text joined by '|', so one assertion checks both. Nickname
 * rules are checked through commands and also through NicknameService directly, which lets
 * formatted text be passed in. Vanish is checked through visibility between players, the
 * placeholder service, entity interactions, and the quit and rejoin messages.
 */
package studios.crown.allinone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static studios.crown.allinone.PluginHarness.sawLine;
import static studios.crown.allinone.PluginHarness.service;

import java.nio.file.Path;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinEntity;
import standin.StandinPlayer;
import standin.StandinSender;
import studios.crown.allinone.api.nick.NicknameService;
import studios.crown.allinone.api.placeholder.PlaceholderService;

/** The nick and staff jobs, run in the stand-in host behind the licence gate. */
class NickStaffJobsTest {

    @TempDir
    static Path root;
    static PluginHarness harness;

    @BeforeAll
    static void start() {
        harness = PluginHarness.started(root);
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /**
     * This runs inside server.sync, and the formatting is stripped so the comparison sees only the
     * text.
     */
    private static String shown(StandinPlayer player) {
        return harness.server.sync(() -> StandinSender.plain(player.displayName()) + "|"
                + StandinSender.plain(player.playerListName()));
    }

    @Test
    void nickJobRefreshesNamesOnJoin() {
        StandinPlayer ola = harness.join("NickOla");
        ola.grant("crownstudios.nick.use");
        harness.expect(ola, "nick Olaf", "Your nickname is now Olaf");
        // A nickname shows with a '~' prefix in both the display name and the player list.
        assertEquals("~Olaf|~Olaf", shown(ola));
        harness.expect(ola, "nickname Olafur", "Your nickname is now Olafur");

        harness.quit(ola);
        StandinPlayer back = harness.join("NickOla");
        // The nickname is reapplied to both names on rejoin.
        assertEquals("~Olafur|~Olafur", shown(back));
        // The permission is granted again on the rejoined player before removing the nickname.
        back.grant("crownstudios.nick.use");
        harness.expect(back, "nick off", "Your nickname was removed");
        // After removal, both names return to the account name.
        assertEquals("NickOla|NickOla", shown(back));

        StandinPlayer pia = harness.join("NickPia");
        StandinPlayer staff = harness.join("NickStaff");
        staff.setOp(true);
        harness.expect(staff, "nick Pip NickPia", "The nickname of NickPia is now Pip");
        // await polls until the other player's names show the new nickname, rather than checking
        // once.
        harness.await(() -> shown(pia).equals("~Pip|~Pip"), () -> shown(pia));
        harness.expect(staff, "nick Pip Nobody", "No player named Nobody");
    }

    @Test
    void nicknameRules() {
        StandinPlayer rua = harness.join("RuleRua");
        StandinPlayer sam = harness.join("RuleSam");
        StandinPlayer tom = harness.join("RuleTom");
        rua.grant("crownstudios.nick.use");
        sam.grant("crownstudios.nick.use");
        // The refusals are: 2 characters is too short, 17 is too long, '.' is not allowed, the
        // text contains a banned word, and the name belongs to another player. A player's own
        // account name is allowed.
        harness.expect(sam, "nick ab", "too short");
        harness.expect(sam, "nick Abcdefghijklmnopq", "too long");
        harness.expect(sam, "nick Sa.m", "characters that are not allowed");
        harness.expect(sam, "nick TheAdmin", "word that is not allowed");
        harness.expect(sam, "nick RuleTom", "name of another player");
        harness.expect(sam, "nick RuleSam", "Your nickname is now RuleSam");

        // Unique in any case, also while the holder is in their first session.
        harness.expect(rua, "nick Rufus", "Your nickname is now Rufus");
        // "rufus" clashes with "Rufus", so uniqueness ignores case.
        harness.expect(sam, "nick rufus", "Another player already uses that nickname");

        // A formatted nickname and the same plain text share one key.
        tom.grant("crownstudios.nick.color");
        NicknameService nicknames = service(NicknameService.class);
        assertEquals(NicknameService.NicknameResult.SET,
                nicknames.setNickname(tom, tom.getUniqueId(), "<red>Tomas</red>").join());
        // "TOMAS" clashes with "<red>Tomas</red>", so nicknames are compared by their plain text
        // without case.
        harness.expect(sam, "nick TOMAS", "Another player already uses that nickname");
        // sam holds nick.use but not nick.color, so formatted text is refused with
        // NO_PERMISSION_FORMAT.
        assertEquals(NicknameService.NicknameResult.NO_PERMISSION_FORMAT,
                nicknames.setNickname(sam, sam.getUniqueId(), "<red>Sammy").join());
    }

    @Test
    void broadcastJob() {
        StandinPlayer uma = harness.join("CastUma");
        StandinPlayer val = harness.join("CastVal");
        uma.setOp(true);
        // The broadcast reaches the sender, every other player and the console.
        harness.expect(uma, "broadcast Server restart soon", "[Broadcast] Server restart soon");
        harness.awaitMessage(val, "[Broadcast] Server restart soon");
        harness.awaitMessage(harness.server.console(), "[Broadcast] Server restart soon");
        // The bc alias works, and the plain text shows the tags removed.
        harness.expect(uma, "bc <red>red</red> alert", "[Broadcast] red alert");
        // Without permission, the command answers as if it did not exist.
        harness.expect(val, "bc hi", "Unknown command");
    }

    @Test
    void sudoJobAndItsExemptions() {
        StandinPlayer vic = harness.join("SudoVic");
        StandinPlayer wes = harness.join("SudoWes");
        StandinPlayer xan = harness.join("SudoXan");
        StandinPlayer opal = harness.join("SudoOpal");
        vic.setOp(true);
        opal.setOp(true);
        // A "c:" prefix makes the target chat, and other players see it as that player's chat
        // line.
        harness.expect(vic, "sudo SudoWes c:hello all", "Made SudoWes say: hello all");
        harness.awaitMessage(xan, "<SudoWes> hello all");
        // Without the prefix, the text runs as the target's command, with or without a leading
        // slash.
        harness.expect(vic, "sudo SudoWes /msgtoggle", "Made SudoWes run /msgtoggle");
        harness.awaitMessage(wes, "no longer accept private messages");
        // An empty text after "c:" is refused.
        harness.expect(vic, "sudo SudoWes c:", "Give a command to run");
        harness.expect(vic, "sudo Nobody spawn", "No player named Nobody");
        harness.expect(vic, "sudo SudoVic spawn", "cannot use /sudo on yourself");

        xan.grant("crownstudios.sudo.exempt");
        // xan's messages are cleared first so sawLine only sees lines from the sudo attempts
        // below.
        xan.clearMessages();
        harness.expect(vic, "sudo SudoXan c:exempt", "SudoXan cannot be made to run commands");
        // An operator is refused just like a holder of the exempt permission.
        harness.expect(vic, "sudo SudoOpal msgtoggle", "SudoOpal cannot be made to run commands");
        assertFalse(sawLine(xan, "exempt"));
        assertFalse(sawLine(opal, "private messages"));
    }

    @Test
    void vanishJobHidesThePlayerEverywhere() {
        StandinPlayer yara = harness.join("VanYara");
        StandinPlayer zoe = harness.join("VanZoe");
        StandinPlayer abe = harness.join("VanAbe");
        yara.setOp(true);
        abe.grant("crownstudios.vanish.see");
        PlaceholderService placeholders = service(PlaceholderService.class);
        harness.expect(yara, "vanish", "You are now vanished");
        assertFalse(zoe.canSee(yara));
        assertTrue(abe.canSee(yara));
        assertEquals(Optional.of("true"), harness.server.sync(() -> placeholders.resolve(yara, "vanished")));
        // The two players count "online" differently by exactly one, because only the viewer with
        // vanish.see counts the vanished player.
        int seenByZoe = Integer.parseInt(harness.server.sync(() -> placeholders.resolve(zoe, "online")).orElseThrow());
        int seenByAbe = Integer.parseInt(harness.server.sync(() -> placeholders.resolve(abe, "online")).orElseThrow());
        assertEquals(seenByAbe - 1, seenByZoe);
        // For messages, a vanished player is treated as absent.
        harness.expect(zoe, "msg VanYara hi", "No player named VanYara is online");

        // No mob targeting, no pickup, silent pressure plates, for the vanished player only.
        assertFalse(harness.server.sync(() -> StandinEntity.mobTargets(yara)));
        assertFalse(harness.server.sync(() -> StandinEntity.pickUp(yara, new ItemStack(Material.DIAMOND))));
        assertFalse(harness.server.sync(() -> StandinEntity.stepOnPlate(yara)));
        assertTrue(harness.server.sync(() -> StandinEntity.mobTargets(zoe)));
        assertTrue(harness.server.sync(() -> StandinEntity.pickUp(zoe, new ItemStack(Material.DIAMOND))));
        assertTrue(harness.server.sync(() -> StandinEntity.stepOnPlate(zoe)));

        // Quit and join stay silent; the state comes back on the rejoin.
        zoe.clearMessages();
        harness.quit(yara);
        StandinPlayer back = harness.join("VanYara");
        assertFalse(sawLine(zoe, "VanYara"), zoe.messages().toString());
        // The vanished state is restored on rejoin, and the player is told so.
        harness.awaitMessage(back, "You are still vanished");
        assertFalse(zoe.canSee(back));

        harness.expect(back, "v off", "You are no longer vanished");
        assertTrue(zoe.canSee(back));
        // An argument other than on or off is refused.
        harness.expect(back, "v maybe", "'maybe' is not valid");
        harness.expect(back, "v on VanZoe", "VanZoe is now vanished");
        // Vanishing an already vanished player is refused.
        harness.expect(back, "v on VanZoe", "VanZoe is already vanished");
    }
}
