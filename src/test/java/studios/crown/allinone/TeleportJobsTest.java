/*
 * Runs the teleport commands against one test server that start configures and launches once for
 * the class. Before the launch, start writes warmups, cooldowns and the tpa and rtp settings.
 * After it, Admin sets the default spawn at 10, 65, 10, which the join, spawn and back checks rely
 * on. Each test joins its own players, moves them, issues commands and waits for chat lines or
 * block positions. world and Admin are shared by all tests.
 */
package studios.crown.allinone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;

/** The teleport engine, spawn, back, tpa and rtp jobs, run behind the licence gate. */
class TeleportJobsTest {

    /**
     * Static so JUnit fills it before the static start method writes settings into it.
     */
    @TempDir
    static Path root;
    static PluginHarness harness;
    /**
     * The overworld, looked up once after the server starts.
     */
    static World world;

    @BeforeAll
    static void start() {
        // All six causes get explicit values: home and random get a 1-second warmup, only home
        // gets a 60-second cooldown, and every other teleport happens at once and can be repeated.
        for (String cause : new String[] {"spawn", "home", "warp", "back", "random", "request"}) {
            PluginHarness.setting(root, "modules/teleport.yml", "warmups." + cause,
                    cause.equals("home") || cause.equals("random") ? 1 : 0);
            PluginHarness.setting(root, "modules/teleport.yml", "cooldowns." + cause, cause.equals("home") ? 60 : 0);
        }
        // A 1-second request timeout keeps tpaRequestExpires short, and no cooldown lets requests
        // be sent back to back.
        PluginHarness.setting(root, "modules/tpa.yml", "timeout-seconds", 1);
        PluginHarness.setting(root, "modules/tpa.yml", "cooldown-seconds", 0);
        PluginHarness.setting(root, "modules/rtp.yml", "worlds.world.pool-size", 0);
        // The cost of 5 is the amount the paid rtp test expects withdrawn and then deposited back.
        PluginHarness.setting(root, "modules/rtp.yml", "cost", "5");
        harness = PluginHarness.started(root);
        world = harness.server.getWorld("world");
        StandinPlayer admin = harness.join("Admin");
        admin.setOp(true);
        // The managed spawn every test below relies on.
        admin.move(new Location(world, 10.5, 65, 10.5));
        // The reply gives block coordinates, so 10.5 appears as 10.
        harness.expect(admin, "setspawn", "Spawn default set at 10, 65, 10");
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    /**
     * Reads the location on the main thread through sync, where teleports are applied.
     */
    static Location at(StandinPlayer player) {
        return harness.server.sync(player::getLocation);
    }

    @Test
    void warmupCancelledByMoveOrDamageThenCooldownRefusesUnlessBypassed() {
        // Home is set at 40, 40, and the 1-second warmup starts from 50, 50; a two-block move to
        // 52 cancels it.
        StandinPlayer p = harness.join("Walker");
        p.move(new Location(world, 40.5, 65, 40.5));
        harness.expect(p, "sethome base", "Home base set");
        p.move(new Location(world, 50.5, 65, 50.5));
        harness.expect(p, "home base", "Teleporting in 1s");
        p.move(new Location(world, 52.5, 65, 50.5));
        harness.awaitMessage(p, "Teleport cancelled because you moved");
        harness.expect(p, "home base", "Teleporting in 1s");
        // Damage during the next warmup cancels it as well.
        p.damage(1, EntityDamageEvent.DamageCause.FALL);
        harness.awaitMessage(p, "Teleport cancelled because you took damage");
        // 30 ticks outlast the 20-tick warmup, so block x still being 52 shows that neither
        // cancelled warmup fired.
        harness.server.waitTicks(30);
        assertEquals(52, at(p).getBlockX(), "a cancelled warmup never teleports");

        // Standing still lets the warmup finish at 40, 40 and starts the 60-second cooldown; the
        // bypass permission for home lets the next attempt begin a warmup again.
        harness.expect(p, "home base", "Teleported to home base");
        harness.awaitAt(p, 40, 40);
        harness.expect(p, "home base", "You can teleport again in");
        p.grant("crownstudios.teleport.bypass.cooldown.home");
        harness.expect(p, "home base", "Teleporting in");
    }

    @Test
    void unsafeDestinationIsMovedToASafeSpotOrRefused() {
        // Admin joined in start, so it is found again by exact name.
        StandinPlayer admin = harness.server.sync(() -> (StandinPlayer) harness.server.getPlayerExact("Admin"));
        admin.move(new Location(world, 200.5, 65, 200.5));
        harness.expect(admin, "setwarp buried", "Warp buried created");
        // Stone at y 65 and 66 buries the warp at 200, 200; the teleport lifts the player to y 67,
        // on top of the stone.
        harness.server.sync(() -> {
            world.getBlockAt(200, 65, 200).setType(Material.STONE);
            world.getBlockAt(200, 66, 200).setType(Material.STONE);
        });
        // The warp set in the end at 300, 70, 300 is refused as unsafe, and the player stays at y
        // 67.
        World end = harness.server.getWorld("world_the_end");
        admin.move(new Location(end, 300.5, 70, 300.5));
        harness.expect(admin, "setwarp void", "Warp void created");

        StandinPlayer p = harness.join("Digger");
        harness.expect(p, "warp buried", "Teleported to warp buried");
        harness.await(() -> p.getLocation().getBlockY() == 67 && p.getLocation().getBlockX() == 200,
                () -> "not lifted onto the stone: " + p.getLocation());
        harness.expect(p, "warp void", "The destination is not safe");
        assertEquals(67, at(p).getBlockY());
    }

    @Test
    void spawnJob() {
        // A new player is placed at the managed spawn on join.
        StandinPlayer joined = harness.join("Newcomer");
        harness.awaitAt(joined, 10, 10);

        StandinPlayer admin = harness.server.sync(() -> (StandinPlayer) harness.server.getPlayerExact("Admin"));
        // A named spawn can be set and deleted; deleting it a second time reports that the name is
        // missing.
        harness.expect(admin, "setspawn hub", "Spawn hub set");
        harness.expect(admin, "setspawn delete hub", "Spawn hub deleted");
        harness.expect(admin, "setspawn delete hub", "There is no spawn named hub");
        harness.expect(admin, "spawn Nobody", "No player named Nobody is online");

        joined.move(new Location(world, 60.5, 65, 60.5));
        harness.expect(harness.server.console(), "spawn Newcomer", "Sent Newcomer to spawn");
        harness.awaitAt(joined, 10, 10);

        joined.move(new Location(world, 70.5, 65, 70.5));
        // After death and respawn the player is back at block x 10, the managed spawn.
        joined.damage(100, EntityDamageEvent.DamageCause.KILL);
        joined.respawn();
        assertEquals(10, at(joined).getBlockX(), "respawned at the managed spawn");
    }

    @Test
    void backJob() {
        StandinPlayer p = harness.join("Returner");
        p.move(new Location(world, 30.5, 65, 30.5));
        // Going to spawn from 30, 30 records that point, so back returns there.
        harness.expect(p, "spawn", "Teleported to spawn");
        harness.awaitAt(p, 10, 10);
        harness.expect(p, "back", "Returned to your previous location");
        harness.awaitAt(p, 30, 30);

        // Death location, kept across a rejoin.
        p.move(new Location(world, 80.5, 65, -80.5));
        // The death location at 80.5, -80.5 is kept across the quit and rejoin.
        p.damage(100, EntityDamageEvent.DamageCause.KILL);
        p.respawn();
        harness.quit(p);
        StandinPlayer again = harness.join("Returner");
        // With ondeath set to false, back refuses to go to the death spot; revoking the explicit
        // value restores the default, under which back succeeds.
        again.set("crownstudios.back.ondeath", false);
        harness.expect(again, "back", "You do not have permission to return to where you died");
        again.revoke("crownstudios.back.ondeath");
        harness.expect(again, "back", "Returned to your previous location");
        // Block z of -80.5 floors to -81.
        harness.awaitAt(again, 80, -81);
    }

    @Test
    void tpaJob() {
        StandinPlayer asker = harness.join("Asker");
        StandinPlayer host = harness.join("Hoster");
        host.move(new Location(world, -50.5, 65, 20.5));
        // A request to oneself is refused before anything is sent.
        harness.expect(asker, "tpa Asker", "You cannot send a teleport request to yourself");
        harness.expect(asker, "tpa Hoster", "Teleport request sent to Hoster");
        harness.awaitMessage(host, "Asker wants to teleport to you");
        harness.expect(host, "tpaccept", "Accepted the teleport request from Asker");
        // Accepting tpa moves the asker to the host at -50.5, 20.5, which is block -51, 20.
        harness.awaitAt(asker, -51, 20);

        asker.move(new Location(world, 5.5, 65, 5.5));
        // tpahere asks the host to come; the host denies it by naming the asker, and the asker is
        // told.
        harness.expect(asker, "tpahere Hoster", "Teleport request sent");
        harness.expect(host, "tpdeny Asker", "Denied the teleport request from Asker");
        harness.awaitMessage(asker, "Hoster denied your teleport request");

        harness.expect(host, "tpatoggle", "You no longer accept teleport requests");
        harness.expect(asker, "tpa Hoster", "Hoster is not accepting teleport requests");
        harness.expect(host, "tpatoggle", "You now accept teleport requests");
    }

    @Test
    void tpaRequestExpires() {
        StandinPlayer asker = harness.join("Late");
        StandinPlayer host = harness.join("Sleeper");
        harness.expect(asker, "tpa Sleeper", "Teleport request sent");
        // 30 ticks pass the 1-second timeout, so accept finds nothing pending; the expiry notice
        // to the asker is then awaited.
        harness.server.waitTicks(30);
        harness.expect(host, "tpaccept", "You have no pending teleport requests");
        harness.server.waitTicks(60);
        harness.awaitMessage(asker, "Your teleport request to Sleeper expired");
    }

    @Test
    void rtpJobLandsSafelyInsideRingAndBorder() {
        // A border 600 wide; the landing must then lie between 98 and 295 blocks from the origin,
        // and on solid ground.
        harness.server.sync(() -> world.getWorldBorder().setSize(600));
        StandinPlayer p = harness.join("Roamer");
        harness.expect(p, "rtp", "Looking for a safe place");
        harness.awaitMessage(p, "in world.");
        // Polls until the player is more than 50 blocks from the origin, because the search and
        // the 1-second warmup end after the reply.
        harness.await(() -> Math.hypot(p.getLocation().getX(), p.getLocation().getZ()) > 50,
                () -> "not moved: " + p.getLocation());
        Location spot = at(p);
        double distance = Math.hypot(spot.getX(), spot.getZ());
        assertTrue(distance >= 98 && distance <= 295, "outside the ring or the border: " + spot);
        assertTrue(harness.server.sync(() -> world.getBlockAt(spot.getBlockX(), spot.getBlockY() - 1,
                spot.getBlockZ()).getType().isSolid()), "no ground under " + spot);

        // world_nether has no rtp settings, so the console request for Roamer there is refused.
        harness.expect(harness.server.console(), "rtp world_nether Roamer", "Random teleport is not available in world_nether");
    }

    /** A paid random teleport whose warmup is cut short gives the cost back. */
    @Test
    void paidRtpCancelledInItsWarmupIsRefunded() {
        // Thread-safe list, because the proxy economy adds to it from its executor thread while
        // the test reads it.
        List<String> ledger = new CopyOnWriteArrayList<>();
        // The economy exists only while this lambda runs and is withdrawn afterwards.
        PluginHarness.withEconomy(ledger, Duration.ZERO, () -> {
            StandinPlayer p = harness.join("Payer");
            // The cost is withdrawn before the warmup; the move cancels it, 5 is deposited back,
            // and the ledger shows the two calls in that order.
            harness.expect(p, "rtp", "You paid 5 for the random teleport.");
            harness.awaitMessage(p, "Teleporting in 1s");
            p.move(new Location(world, 3.5, 65, 0.5));
            harness.awaitMessage(p, "Teleport cancelled because you moved");
            harness.awaitMessage(p, "5 was refunded");
            assertEquals(List.of("withdraw 5", "deposit 5"), ledger);
        });
    }
}
