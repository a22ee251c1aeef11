// Stand-in host: the start. Runs the server, loads the plugin jar, then reads host verbs from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class Console {

    static final String USAGE = String.join("\n",
            "verbs: join <p> | quit <p> | op <p> | deop <p> | perm <p> <node> [true|false] | unperm <p> <node>",
            "       <p> /<command> | /<command> (console) | <p> chat <text>",
            "       move <p> <x> <y> <z> [world] | click <p> <slot> [left|right|shift_left|shift_right|number_key:<n>|...]",
            "       close <p> | look <p> | give <p> <material> [amount] | setblock <world> <x> <y> <z> <material>",
            "       damage <p> <amount> [cause] | kill <p> | respawn <p> | wait <seconds> | help | stop",
            "       target <p> (a mob targets it) | pickup <p> <material> [amount] | plate <p> (steps on a pressure plate)");

    private Console() {
    }

    /** arg 0: the plugin jar; arg 1 (optional): the server root, ./run by default. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java standin.Console <plugin.jar> [server-root]");
            System.exit(2);
        }
        Path jar = Path.of(args[0]);
        Path root = args.length > 1 ? Path.of(args[1]) : Path.of("run");
        LicenseServer licence = LicenseServer.start();
        System.setProperty("crownstudios.license.url", licence.url());
        StandinServer server = StandinServer.start(root);
        int status = 0;
        try {
            server.loadPlugin(jar);
            loop(server, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 1;
        } finally {
            server.shutdown();
            licence.stop();
        }
        System.exit(status);
    }

    /**
     * Reads verbs line by line until end of input or {@code stop}; everything a player or the console is sent is
     * printed as "[alice] text" / "[console] text". Does not shut the server down.
     */
    public static void loop(StandinServer server, BufferedReader in, PrintStream out) throws IOException {
        server.output(line -> {
            out.println(line);
            out.flush();
        });
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            if (line.equals("stop")) {
                break;
            }
            try {
                run(server, line, out);
            } catch (RuntimeException e) {
                out.println("[host] error: " + e);
            }
            out.flush();
        }
    }

    private static void run(StandinServer server, String line, PrintStream out) {
        List<String> words = new ArrayList<>(Arrays.asList(line.split("\\s+")));
        String verb = words.get(0);
        if (line.startsWith("/")) {
            server.sync(() -> server.dispatch(server.console(), line.substring(1)));
            return;
        }
        // Second word "/command" or "chat": a player speaking.
        if (words.size() >= 2 && (words.get(1).startsWith("/") || words.get(1).equals("chat"))) {
            StandinPlayer player = player(server, verb);
            String rest = line.substring(verb.length()).strip();
            if (rest.startsWith("/")) {
                player.command(rest.substring(1));
            } else {
                player.sendChat(rest.substring("chat".length()).strip());
            }
            return;
        }
        switch (verb.toLowerCase(Locale.ROOT)) {
            case "join" -> {
                need(words, 2);
                StandinPlayer player = server.join(words.get(1));
                out.println(player == null ? "[host] " + words.get(1) + " was refused" : "[host] " + player.getName()
                        + " joined at " + where(player.getLocation()));
            }
            case "quit" -> server.quit(player(server, arg(words, 1)));
            case "op", "deop" -> {
                StandinPlayer player = player(server, arg(words, 1));
                server.sync(() -> player.setOp(verb.equalsIgnoreCase("op")));
                out.println("[host] " + player.getName() + " op=" + player.isOp());
            }
            case "perm" -> {
                StandinPlayer player = player(server, arg(words, 1));
                boolean value = words.size() < 4 || Boolean.parseBoolean(words.get(3));
                player.set(arg(words, 2), value);
                out.println("[host] " + player.getName() + " " + arg(words, 2) + "=" + value);
            }
            case "unperm" -> {
                StandinPlayer player = player(server, arg(words, 1));
                player.revoke(arg(words, 2));
                out.println("[host] " + player.getName() + " " + arg(words, 2) + " unset");
            }
            case "move" -> {
                StandinPlayer player = player(server, arg(words, 1));
                World world = words.size() > 5 ? world(server, words.get(5)) : player.getWorld();
                Location to = new Location(world, Double.parseDouble(arg(words, 2)), Double.parseDouble(arg(words, 3)),
                        Double.parseDouble(arg(words, 4)), player.getLocation().getYaw(), player.getLocation().getPitch());
                boolean moved = player.move(to);
                out.println("[host] " + player.getName() + (moved ? " now at " : " stayed at ") + where(player.getLocation()));
            }
            case "click" -> {
                StandinPlayer player = player(server, arg(words, 1));
                int slot = Integer.parseInt(arg(words, 2));
                String kind = words.size() > 3 ? words.get(3).toUpperCase(Locale.ROOT) : "LEFT";
                int key = -1;
                if (kind.startsWith("NUMBER_KEY")) {
                    key = kind.contains(":") ? Integer.parseInt(kind.substring(kind.indexOf(':') + 1)) : 0;
                    kind = "NUMBER_KEY";
                }
                boolean done = player.click(slot, ClickType.valueOf(kind), key);
                out.println("[host] click " + (done ? "went through" : "cancelled by a listener (nothing moved)"));
            }
            case "close" -> {
                StandinPlayer player = player(server, arg(words, 1));
                server.sync(() -> player.closeInventory());
            }
            case "look" -> server.sync(() -> look(player(server, arg(words, 1)), out));
            case "give" -> {
                StandinPlayer player = player(server, arg(words, 1));
                Material material = material(arg(words, 2));
                int amount = words.size() > 3 ? Integer.parseInt(words.get(3)) : 1;
                server.sync(() -> {
                    player.getInventory().addItem(new ItemStack(material, amount));
                });
                out.println("[host] gave " + amount + " " + material + " to " + player.getName());
            }
            case "setblock" -> {
                World world = world(server, arg(words, 1));
                int x = Integer.parseInt(arg(words, 2));
                int y = Integer.parseInt(arg(words, 3));
                int z = Integer.parseInt(arg(words, 4));
                Material material = material(arg(words, 5));
                server.sync(() -> world.getBlockAt(x, y, z).setType(material));
                out.println("[host] " + world.getName() + " " + x + " " + y + " " + z + " is now " + material);
            }
            case "damage" -> {
                StandinPlayer player = player(server, arg(words, 1));
                EntityDamageEvent.DamageCause cause = words.size() > 3
                        ? EntityDamageEvent.DamageCause.valueOf(words.get(3).toUpperCase(Locale.ROOT))
                        : EntityDamageEvent.DamageCause.ENTITY_ATTACK;
                boolean hurt = player.damage(Double.parseDouble(arg(words, 2)), cause);
                out.println("[host] " + player.getName() + (hurt ? " took damage" : " took no damage")
                        + ", health " + player.getHealth());
            }
            case "kill" -> {
                StandinPlayer player = player(server, arg(words, 1));
                player.damage(Double.MAX_VALUE, EntityDamageEvent.DamageCause.KILL);
                out.println("[host] " + player.getName() + (player.isDead() ? " died" : " is still alive"));
            }
            case "respawn" -> {
                StandinPlayer player = player(server, arg(words, 1));
                player.respawn();
                out.println("[host] " + player.getName() + " at " + where(player.getLocation()));
            }
            case "target" -> {
                StandinPlayer player = player(server, arg(words, 1));
                boolean targeted = server.sync(() -> StandinEntity.mobTargets(player));
                out.println("[host] a zombie " + (targeted ? "targets " : "ignores ") + player.getName());
            }
            case "pickup" -> {
                StandinPlayer player = player(server, arg(words, 1));
                ItemStack stack = new ItemStack(material(arg(words, 2)), words.size() > 3 ? Integer.parseInt(words.get(3)) : 1);
                boolean taken = server.sync(() -> StandinEntity.pickUp(player, stack));
                out.println("[host] " + player.getName() + (taken ? " picked up " : " did not pick up ")
                        + stack.getAmount() + " " + stack.getType());
            }
            case "plate" -> {
                StandinPlayer player = player(server, arg(words, 1));
                boolean pressed = server.sync(() -> StandinEntity.stepOnPlate(player));
                out.println("[host] the pressure plate under " + player.getName() + (pressed ? " clicks" : " stays silent"));
            }
            case "wait" -> {
                double seconds = Double.parseDouble(arg(words, 1));
                server.waitTicks((int) Math.round(seconds * 20));
            }
            case "help" -> out.println(USAGE);
            default -> out.println("[host] unknown verb '" + verb + "'. " + USAGE);
        }
    }

    private static void look(StandinPlayer player, PrintStream out) {
        out.println("[host] " + player.getName() + " at " + where(player.getLocation()) + ", health "
                + player.getHealth() + ", food " + player.getFoodLevel() + ", " + player.getGameMode()
                + (player.getAllowFlight() ? ", may fly" : "") + (player.isFlying() ? ", flying" : "")
                + (player.isDead() ? ", dead" : ""));
        out.println("[host] display name '" + StandinSender.plain(player.displayName()) + "', list name '"
                + StandinSender.plain(player.playerListName()) + "'" + hiddenFrom(player));
        ItemStack cursor = player.getItemOnCursor();
        if (!cursor.getType().isAir()) {
            out.println("[host] cursor: " + cursor.getAmount() + "x " + cursor.getType());
        }
        InventoryView view = player.getOpenInventory();
        Inventory top = player.openInventoryTop();
        if (top == null) {
            out.println("[host] no window open; own inventory:");
            slots(player.getInventory(), 0, out);
            return;
        }
        out.println("[host] window '" + StandinSender.plain(view.title()) + "' (" + top.getSize() + " slots):");
        slots(top, 0, out);
    }

    private static String hiddenFrom(Player player) {
        List<String> viewers = new ArrayList<>();
        for (Player other : player.getServer().getOnlinePlayers()) {
            if (!other.canSee(player)) {
                viewers.add(other.getName());
            }
        }
        return viewers.isEmpty() ? "" : ", hidden from " + String.join(", ", viewers);
    }

    private static void slots(Inventory inventory, int offset, PrintStream out) {
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType().isAir()) {
                continue;
            }
            String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                    ? " \"" + StandinSender.plain(item.getItemMeta().displayName()) + "\"" : "";
            out.println("[host]   " + (i + offset) + ": " + item.getAmount() + "x " + item.getType() + name);
        }
    }

    private static String where(Location at) {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
    }

    private static String arg(List<String> words, int index) {
        need(words, index + 1);
        return words.get(index);
    }

    private static void need(List<String> words, int count) {
        if (words.size() < count) {
            throw new IllegalArgumentException("missing arguments. " + USAGE);
        }
    }

    private static StandinPlayer player(StandinServer server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return (StandinPlayer) player;
    }

    private static World world(StandinServer server, String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("no material " + name);
        }
        return material;
    }
}
