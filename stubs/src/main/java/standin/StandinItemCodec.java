// Stand-in host: the stand-in's own byte form for item stacks (not the real server's format).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.KeybindComponent;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * Layout: magic "SISB", format version, data version, then the stack (material key, amount,
 * meta or none). Lists of stacks are a count followed by one flag + stack per slot.
 */
public final class StandinItemCodec {

    /** The data version the stand-in reports and writes. */
    public static final int DATA_VERSION = 3955;

    private static final int MAGIC = 0x53495342; // "SISB"
    private static final int MAGIC_LIST = 0x5349534C; // "SISL"
    private static final int FORMAT = 1;

    private StandinItemCodec() {
    }

    public static byte[] serialize(ItemStack item) {
        if (item == null || item.isEmpty()) {
            throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeShort(FORMAT);
            out.writeInt(DATA_VERSION);
            writeStack(out, item);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serialize item", e);
        }
    }

    public static ItemStack deserialize(byte[] data) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("No item bytes");
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not a stand-in item byte form");
            }
            readHeader(in);
            ItemStack item = readStack(in);
            if (in.available() > 0) {
                throw new IllegalArgumentException("Trailing bytes after the item");
            }
            return item;
        } catch (IOException e) {
            // A payload cut short fails as the host's does: unchecked, not an IllegalArgumentException.
            throw new IllegalStateException("Cannot read item bytes: " + e.getMessage(), e);
        }
    }

    public static byte[] serializeAll(ItemStack[] items) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC_LIST);
            out.writeShort(FORMAT);
            out.writeInt(DATA_VERSION);
            out.writeInt(items.length);
            for (ItemStack item : items) {
                if (item == null || item.isEmpty()) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                    writeStack(out, item);
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serialize items", e);
        }
    }

    /** Empty slots come back as {@link ItemStack#empty()}. */
    public static ItemStack[] deserializeAll(byte[] data) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("No item bytes");
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != MAGIC_LIST) {
                throw new IllegalArgumentException("Not a stand-in item list byte form");
            }
            readHeader(in);
            int n = in.readInt();
            if (n < 0 || n > in.available()) {
                throw new IllegalArgumentException("Bad item count " + n);
            }
            ItemStack[] items = new ItemStack[n];
            for (int i = 0; i < n; i++) {
                items[i] = in.readBoolean() ? readStack(in) : ItemStack.empty();
            }
            if (in.available() > 0) {
                throw new IllegalArgumentException("Trailing bytes after the items");
            }
            return items;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read item bytes: " + e.getMessage(), e);
        }
    }

    private static void readHeader(DataInputStream in) throws IOException {
        int format = in.readShort();
        if (format != FORMAT) {
            throw new IllegalArgumentException("Unknown stand-in item format " + format);
        }
        // Older data versions are accepted unchanged here; Paper instead upgrades older item data
        // to the current version before building the stack.
        int dataVersion = in.readInt();
        if (dataVersion > DATA_VERSION) {
            throw new IllegalArgumentException("Newer version! Server downgrades are not supported! (data version "
                    + dataVersion + " > " + DATA_VERSION + ")");
        }
    }

    private static void writeStack(DataOutputStream out, ItemStack item) throws IOException {
        out.writeUTF(item.getType().getKey().asString());
        out.writeInt(item.getAmount());
        StandinItemMeta meta = item.hasItemMeta() ? (StandinItemMeta) item.getItemMeta() : null;
        out.writeBoolean(meta != null);
        if (meta != null) {
            writeMeta(out, meta);
        }
    }

    private static ItemStack readStack(DataInputStream in) throws IOException {
        String key = in.readUTF();
        NamespacedKey nk = NamespacedKey.fromString(key);
        Material material = nk == null ? null : Registry.MATERIAL.get(nk);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + key);
        }
        int amount = in.readInt();
        ItemStack item = new ItemStack(material, amount);
        if (in.readBoolean()) {
            item.setItemMeta(readMeta(in));
        }
        return item;
    }

    private static void writeMeta(DataOutputStream out, StandinItemMeta m) throws IOException {
        writeNullableComponent(out, m.displayName);
        writeNullableComponent(out, m.itemName);
        out.writeInt(m.lore == null ? -1 : m.lore.size());
        if (m.lore != null) {
            for (Component line : m.lore) {
                writeComponent(out, line);
            }
        }
        writeNullableInt(out, m.customModelData);
        out.writeInt(m.enchants.size());
        for (Map.Entry<Enchantment, Integer> e : m.enchants.entrySet()) {
            out.writeUTF(e.getKey().getKey().asString());
            out.writeInt(e.getValue());
        }
        out.writeInt(m.flags.size());
        for (ItemFlag flag : m.flags) {
            out.writeUTF(flag.name());
        }
        out.writeBoolean(m.unbreakable);
        out.writeByte(m.glintOverride == null ? -1 : m.glintOverride ? 1 : 0);
        out.writeUTF(m.itemModel == null ? "" : m.itemModel.asString());
        writeNullableInt(out, m.maxStackSize);
        out.writeInt(m.damage);
        writeNullableInt(out, m.maxDamage);
        m.data.write(out);
    }

    private static StandinItemMeta readMeta(DataInputStream in) throws IOException {
        StandinItemMeta m = new StandinItemMeta();
        m.displayName = readNullableComponent(in);
        m.itemName = readNullableComponent(in);
        int loreSize = in.readInt();
        if (loreSize >= 0) {
            List<Component> lore = new ArrayList<>();
            for (int i = 0; i < loreSize; i++) {
                lore.add(readComponent(in));
            }
            m.lore = List.copyOf(lore);
        }
        m.customModelData = readNullableInt(in);
        int enchants = in.readInt();
        for (int i = 0; i < enchants; i++) {
            String key = in.readUTF();
            int level = in.readInt();
            NamespacedKey nk = NamespacedKey.fromString(key);
            Enchantment ench = nk == null ? null : Registry.ENCHANTMENT.get(nk);
            if (ench == null) {
                throw new IllegalArgumentException("Unknown enchantment " + key);
            }
            m.enchants.put(ench, level);
        }
        int flags = in.readInt();
        for (int i = 0; i < flags; i++) {
            m.flags.add(ItemFlag.valueOf(in.readUTF()));
        }
        m.unbreakable = in.readBoolean();
        int glint = in.readByte();
        m.glintOverride = glint < 0 ? null : glint == 1;
        String model = in.readUTF();
        m.itemModel = model.isEmpty() ? null : NamespacedKey.fromString(model);
        m.maxStackSize = readNullableInt(in);
        m.damage = in.readInt();
        m.maxDamage = readNullableInt(in);
        m.data = StandinDataContainer.read(in);
        return m;
    }

    private static void writeNullableInt(DataOutputStream out, Integer v) throws IOException {
        out.writeBoolean(v != null);
        if (v != null) {
            out.writeInt(v);
        }
    }

    private static Integer readNullableInt(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readInt() : null;
    }

    private static void writeNullableComponent(DataOutputStream out, Component c) throws IOException {
        out.writeBoolean(c != null);
        if (c != null) {
            writeComponent(out, c);
        }
    }

    private static Component readNullableComponent(DataInputStream in) throws IOException {
        return in.readBoolean() ? readComponent(in) : null;
    }

    // ---- components: text, translatable and keybind kept exactly; other kinds as plain text ----

    private static void writeComponent(DataOutputStream out, Component c) throws IOException {
        if (c instanceof TextComponent t) {
            out.writeByte(1);
            writeString(out, t.content());
        } else if (c instanceof TranslatableComponent t) {
            out.writeByte(2);
            writeString(out, t.key());
            out.writeBoolean(t.fallback() != null);
            if (t.fallback() != null) {
                writeString(out, t.fallback());
            }
            List<Component> args = t.arguments().stream().map(a -> a.asComponent()).toList();
            out.writeInt(args.size());
            for (Component arg : args) {
                writeComponent(out, arg);
            }
        } else if (c instanceof KeybindComponent k) {
            out.writeByte(3);
            writeString(out, k.keybind());
        } else {
            out.writeByte(1);
            writeString(out, PlainTextComponentSerializer.plainText().serialize(c.children(List.of())));
        }
        writeStyle(out, c.style());
        out.writeInt(c.children().size());
        for (Component child : c.children()) {
            writeComponent(out, child);
        }
    }

    private static Component readComponent(DataInputStream in) throws IOException {
        int kind = in.readByte();
        Component base = switch (kind) {
            case 1 -> Component.text(readString(in));
            case 2 -> {
                String key = readString(in);
                String fallback = in.readBoolean() ? readString(in) : null;
                int n = in.readInt();
                List<Component> args = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    args.add(readComponent(in));
                }
                yield Component.translatable(key, fallback, args);
            }
            case 3 -> Component.keybind(readString(in));
            default -> throw new IOException("Unknown component kind " + kind);
        };
        base = base.style(readStyle(in));
        int children = in.readInt();
        if (children < 0 || children > in.available()) {
            throw new IOException("Bad child count");
        }
        List<Component> list = new ArrayList<>(children);
        for (int i = 0; i < children; i++) {
            list.add(readComponent(in));
        }
        return list.isEmpty() ? base : base.children(list);
    }

    private static void writeStyle(DataOutputStream out, Style style) throws IOException {
        TextColor color = style.color();
        if (color == null) {
            out.writeByte(0);
        } else {
            out.writeByte(color instanceof NamedTextColor ? 2 : 1);
            out.writeInt(color.value());
        }
        for (TextDecoration decoration : TextDecoration.values()) {
            out.writeByte(style.decoration(decoration).ordinal());
        }
        ClickEvent click = style.clickEvent();
        out.writeBoolean(click != null);
        if (click != null) {
            out.writeUTF(click.action().name());
            writeString(out, click.value());
        }
        HoverEvent<?> hover = style.hoverEvent();
        // Only show-text hover events are kept; show-item and show-entity hovers are dropped,
        // whereas the server's item form keeps them.
        boolean text = hover != null && hover.action() == HoverEvent.Action.SHOW_TEXT;
        out.writeBoolean(text);
        if (text) {
            writeComponent(out, (Component) hover.value());
        }
        out.writeBoolean(style.insertion() != null);
        if (style.insertion() != null) {
            writeString(out, style.insertion());
        }
        out.writeBoolean(style.font() != null);
        if (style.font() != null) {
            out.writeUTF(style.font().asString());
        }
    }

    private static Style readStyle(DataInputStream in) throws IOException {
        Style.Builder b = Style.style();
        int colorKind = in.readByte();
        if (colorKind != 0) {
            int value = in.readInt();
            TextColor color = colorKind == 2 ? NamedTextColor.namedColor(value) : null;
            b.color(color != null ? color : TextColor.color(value));
        }
        TextDecoration.State[] states = TextDecoration.State.values();
        for (TextDecoration decoration : TextDecoration.values()) {
            int s = in.readByte();
            if (s < 0 || s >= states.length) {
                throw new IOException("Bad decoration state");
            }
            b.decoration(decoration, states[s]);
        }
        if (in.readBoolean()) {
            ClickEvent.Action action = ClickEvent.Action.valueOf(in.readUTF());
            b.clickEvent(ClickEvent.clickEvent(action, readString(in)));
        }
        if (in.readBoolean()) {
            b.hoverEvent(HoverEvent.showText(readComponent(in)));
        }
        if (in.readBoolean()) {
            b.insertion(readString(in));
        }
        if (in.readBoolean()) {
            b.font(Key.key(in.readUTF()));
        }
        return b.build();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] utf = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.writeInt(utf.length);
        out.write(utf);
    }

    private static String readString(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) {
            throw new IOException("Bad string length " + n);
        }
        byte[] utf = new byte[n];
        in.readFully(utf);
        return new String(utf, java.nio.charset.StandardCharsets.UTF_8);
    }
}
