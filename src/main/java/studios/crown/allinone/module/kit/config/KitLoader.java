/*
 * Builds the kit table from the "kits" section of a module configuration. load visits the child
 * keys in sorted order and passes each to loadKit. loadKit checks the id, parses every item with
 * the ItemParser together with its slot, and reads the other options; an invalid or empty kit is
 * logged and skipped. price turns the optional price text into an amount. The result maps
 * lower-cased ids to kits, in the sorted order of the raw ids.
 */
package studios.crown.allinone.module.kit.config;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.kit.Kit;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.core.item.ItemParser;
import studios.crown.allinone.core.permission.Nodes;

/** Reads kit definitions from the module configuration. */
public final class KitLoader {

  private final ItemParser items;
  private final ModuleLogger logger;

  public KitLoader(ItemParser items, ModuleLogger logger) {
    this.items = items;
    this.logger = logger;
  }

  public Map<String, Kit> load(ModuleConfig config) {
    Map<String, Kit> kits = new LinkedHashMap<>();
    // Ids that differ only in case share one key, and the one sorted last replaces the earlier
    // one: "Starter" sorts before "starter", so the "starter" kit is kept.
    for (String id : new TreeSet<>(config.childKeys("kits"))) {
      String path = "kits." + id;
      loadKit(config, id, path).ifPresent(kit -> kits.put(id.toLowerCase(Locale.ROOT), kit));
    }
    return kits;
  }

  private Optional<Kit> loadKit(ModuleConfig config, String id, String path) {
    // An id must be 1 to 64 characters from this set, so "vip kit" (which has a space) or a
    // 65-character id is skipped.
    if (!id.matches("[A-Za-z0-9_-]{1,64}")) {
      logger.warn(
          "{}: kit id '{}' may only contain letters, digits, hyphen and underscore; skipping it.",
          path,
          id);
      return Optional.empty();
    }

    List<ItemStack> stacks = new ArrayList<>();
    List<Integer> slots = new ArrayList<>();
    // stacks and slots are parallel lists, and delivery pairs slot i with item i. An item that
    // fails to parse adds to neither list, so the two lists stay aligned.
    for (String itemKey : new TreeSet<>(config.childKeys(path + ".items"))) {
      String itemPath = path + ".items." + itemKey;
      Optional<ItemStack> item = items.parse(config, itemPath);
      if (item.isPresent()) {
        stacks.add(item.get());
        // The default -1 is also the lowest value passed to getInt. At delivery, any negative slot
        // means the item goes wherever it fits.
        slots.add(config.getInt(itemPath + ".slot", -1, -1, 40));
      }
    }
    List<String> commands = config.getStringList(path + ".commands");

    // A kit is kept if it has at least one item or at least one command; only a kit with neither
    // is dropped.
    if (stacks.isEmpty() && commands.isEmpty()) {
      logger.warn(
          "{}: kit '{}' has no usable items and no commands; skipping it.", path, id);
      return Optional.empty();
    }

    // The default permission node is built from the id as written, while the map key is the
    // lower-cased id.
    String permission = config.getString(path + ".permission", Nodes.kitNode(id));

    return Optional.of(
        new Kit(
            id,
            config.getString(path + ".display-name", id),
            config.getStringList(path + ".description"),
            config.getSeconds(path + ".cooldown-seconds", Duration.ZERO),
            config.getBoolean(path + ".one-time", false),
            permission,
            Optional.ofNullable(config.getString(path + ".icon", null)),
            stacks,
            slots,
            commands,
            config.getBoolean(path + ".first-join", false),
            price(config, path + ".price")));
  }

  /** A price is optional; a missing, zero, negative or unreadable one leaves the kit free. */
  private Optional<BigDecimal> price(ModuleConfig config, String path) {
    // For example, " 12.50 " becomes 12.50, "-5" and "abc" are logged and the kit is free, and
    // "0.00" gets past the "0" test but is caught by the signum check below.
    String raw = config.getString(path, "").trim();
    if (raw.isEmpty() || "0".equals(raw)) {
      return Optional.empty();
    }
    try {
      BigDecimal value = new BigDecimal(raw);
      if (value.signum() < 0) {
        logger.warn("{}: '{}' is negative; the kit is free.", path, raw);
        return Optional.empty();
      }
      return value.signum() == 0 ? Optional.empty() : Optional.of(value);
    } catch (NumberFormatException e) {
      logger.warn("{}: '{}' is not a number; the kit is free.", path, raw);
      return Optional.empty();
    }
  }
}
