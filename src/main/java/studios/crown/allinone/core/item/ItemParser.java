package studios.crown.allinone.core.item;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.message.MessageService;

/**
 * Builds {@link ItemStack}s from module {@code config.yml} entries.
 *
 * <p>An entry reads from one of two sources:
 * <ul>
 *   <li><b>Declared fields</b> &mdash; {@code material}, {@code amount}, {@code name},
 *       {@code lore}, {@code unbreakable}, {@code glow}, {@code flags}, {@code item-model} and
 *       {@code enchantments} ({@code NAME} or {@code NAME:LEVEL}, level defaulting to 1).
 *       {@code name} and {@code lore} are MiniMessage &mdash; {@code <prefix>}, {@code <gradient>}
 *       and friends all work. Name and lore are not italic by default.</li>
 *   <li><b>An opaque blob</b> &mdash; {@code bytes}, the Base64 output of {@link #toBase64}.
 *       Checked first: when {@code bytes} is present, the other fields are ignored.</li>
 * </ul>
 *
 * <p>A blob that cannot be read is a <b>warning, not a failure</b>: that one item is dropped so
 * the rest of the config still loads.
 *
 * <p>The stored bytes are the {@link ItemStack#serializeAsBytes serializeAsBytes} format. It is
 * <b>not</b> portable across Minecraft versions &mdash; see {@link ItemBytes}.
 */
public final class ItemParser {

    private final MessageService messages;
    private final ModuleLogger logger;

    public ItemParser(MessageService messages, ModuleLogger logger) {
        this.messages = messages;
        this.logger = logger;
    }

    /**
     * Parses the entry under {@code path}.
     *
     * <p>Empty means the entry should be skipped, and the reason is already logged. Callers are
     * expected to keep parsing their other entries.
     */
    public Optional<ItemStack> parse(ModuleConfig config, String path) {
        String blob = config.getString(path + ".bytes", null);
        if (blob != null && !blob.isBlank()) {
            return fromBase64(blob, path);
        }

        String materialName = config.getString(path + ".material", "");
        Optional<Material> material = material(materialName);
        if (material.isEmpty()) {
            logger.warn("{}.material: '{}' is not an item material; skipping this item.",
                    path, materialName);
            return Optional.empty();
        }

        ItemStack item = new ItemStack(material.get(), config.getInt(path + ".amount", 1, 1, 99));
        ItemMeta meta = item.getItemMeta();

        String name = config.getString(path + ".name", null);
        if (name != null && !name.isBlank()) {
            meta.displayName(messages.parse(name)
                    .decoration(TextDecoration.ITALIC, false));
        }

        List<String> lore = config.getStringList(path + ".lore");
        if (!lore.isEmpty()) {
            List<Component> lines = new ArrayList<>(lore.size());
            for (String line : lore) {
                lines.add(messages.parse(line).decoration(TextDecoration.ITALIC, false));
            }
            meta.lore(lines);
        }

        meta.setUnbreakable(config.getBoolean(path + ".unbreakable", false));

        if (config.getBoolean(path + ".glow", false)) {
            // Shows the enchantment glint without needing an enchantment.
            meta.setEnchantmentGlintOverride(true);
        }

        for (String flag : config.getStringList(path + ".flags")) {
            try {
                meta.addItemFlags(ItemFlag.valueOf(flag.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                logger.warn("{}.flags: '{}' is not an item flag; ignoring it.", path, flag);
            }
        }

        // Optional item model, given as a resource-pack id like "pack:name".
        String model = config.getString(path + ".item-model", "").trim();
        if (!model.isEmpty()) {
            NamespacedKey key = NamespacedKey.fromString(model.toLowerCase(Locale.ROOT));
            if (key == null) {
                logger.warn("{}.item-model: '{}' is not a namespaced key like pack:name; ignoring it.", path, model);
            } else {
                meta.setItemModel(key);
            }
        }

        item.setItemMeta(meta);

        for (String spec : config.getStringList(path + ".enchantments")) {
            applyEnchantment(item, spec, path);
        }
        return Optional.of(item);
    }

    /** Encodes a stack for {@code config.yml}. The inverse of the {@code bytes} branch. */
    public static String toBase64(ItemStack item) {
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    private Optional<ItemStack> fromBase64(String blob, String path) {
        try {
            byte[] bytes = Base64.getDecoder().decode(blob.trim());
            return Optional.of(ItemStack.deserializeBytes(bytes));
        } catch (RuntimeException ex) {
            // Either the Base64 is corrupt, or the payload is cut short, corrupt or references data
            // this server cannot read.
            // Both mean the same thing to the operator: this item will not load here.
            logger.warn("{}.bytes: could not read the stored item ({}); skipping it. It may have "
                    + "been written by a newer server version.", path, ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Resolves a material name, rejecting anything that is not an item, so such names fail soft
     * instead of building a stack the server cannot.
     */
    public static Optional<Material> material(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        Material material = Material.matchMaterial(name.trim());
        if (material == null || !material.isItem()) {
            return Optional.empty();
        }
        return Optional.of(material);
    }

    private void applyEnchantment(ItemStack item, String specification, String path) {
        String[] parts = specification.split(":", 2);
        String name = parts[0].trim().toLowerCase(Locale.ROOT);
        int level;
        try {
            level = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
        } catch (NumberFormatException ex) {
            logger.warn("{}.enchantments: '{}' has a non-numeric level; using 1.", path, specification);
            level = 1;
        }

        Enchantment enchantment = RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.ENCHANTMENT)
                .get(NamespacedKey.minecraft(name));
        if (enchantment == null) {
            logger.warn("{}.enchantments: '{}' is not a known enchantment; skipping it.", path, name);
            return;
        }
        item.addUnsafeEnchantment(enchantment, Math.max(1, level));
    }
}
