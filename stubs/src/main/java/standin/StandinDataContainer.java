// Stand-in host: an in-memory persistent data container with a byte form of the stand-in's own.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Values are kept in their primitive form (Byte, Short, Integer, Long, Float, Double, String,
 * byte[], int[], long[] or a nested container). Reading with a type whose primitive class differs
 * from the stored value's throws IllegalArgumentException, as the real server does.
 */
public final class StandinDataContainer implements PersistentDataContainer {

    private static final PersistentDataAdapterContext CONTEXT = StandinDataContainer::new;

    private final Map<NamespacedKey, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());

    public StandinDataContainer() {
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        P primitive = type.toPrimitive(value, CONTEXT);
        values.put(key, copyIn(primitive));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        // A null key or type with nothing stored gives null here without any check, while the
        // server's container rejects null arguments with IllegalArgumentException.
        Object raw = values.get(key);
        if (raw == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(raw)) {
            throw new IllegalArgumentException("The value under " + key + " is a "
                    + raw.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(copyIn(raw)), CONTEXT);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        synchronized (values) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
        }
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public void copyTo(PersistentDataContainer other, boolean replace) {
        if (!(other instanceof StandinDataContainer target)) {
            throw new IllegalArgumentException("Can only copy to a stand-in container");
        }
        synchronized (values) {
            for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
                if (replace || !target.values.containsKey(e.getKey())) {
                    target.values.put(e.getKey(), copyIn(e.getValue()));
                }
            }
        }
    }

    /** A deep copy. */
    public StandinDataContainer copy() {
        StandinDataContainer copy = new StandinDataContainer();
        copyTo(copy, true);
        return copy;
    }

    private static Object copyIn(Object value) {
        if (value instanceof byte[] b) {
            return b.clone();
        }
        if (value instanceof int[] i) {
            return i.clone();
        }
        if (value instanceof long[] l) {
            return l.clone();
        }
        if (value instanceof StandinDataContainer c) {
            return c.copy();
        }
        if (value instanceof PersistentDataContainer) {
            throw new IllegalArgumentException("Only stand-in containers can be stored");
        }
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double || value instanceof String) {
            return value;
        }
        throw new IllegalArgumentException("Not a primitive persistent data value: " + value.getClass());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandinDataContainer other)) {
            return false;
        }
        Map<NamespacedKey, Object> a;
        Map<NamespacedKey, Object> b;
        synchronized (values) {
            a = new LinkedHashMap<>(values);
        }
        synchronized (other.values) {
            b = new LinkedHashMap<>(other.values);
        }
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> e : a.entrySet()) {
            if (!java.util.Objects.deepEquals(e.getValue(), b.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return getKeys().hashCode();
    }

    // ---- byte form ----

    /** Writes every entry in a tagged form of the stand-in's own. */
    public void write(DataOutputStream out) throws IOException {
        Map<NamespacedKey, Object> snapshot;
        synchronized (values) {
            snapshot = new LinkedHashMap<>(values);
        }
        out.writeInt(snapshot.size());
        for (Map.Entry<NamespacedKey, Object> e : snapshot.entrySet()) {
            out.writeUTF(e.getKey().asString());
            writeValue(out, e.getValue());
        }
    }

    /** Reads what {@link #write} wrote. */
    public static StandinDataContainer read(DataInputStream in) throws IOException {
        StandinDataContainer container = new StandinDataContainer();
        int n = in.readInt();
        if (n < 0 || n > 1_000_000) {
            throw new IOException("Bad entry count " + n);
        }
        for (int i = 0; i < n; i++) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            if (key == null) {
                throw new IOException("Bad key");
            }
            container.values.put(key, readValue(in));
        }
        return container;
    }

    private static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v instanceof Byte b) {
            out.writeByte(1);
            out.writeByte(b);
        } else if (v instanceof Short s) {
            out.writeByte(2);
            out.writeShort(s);
        } else if (v instanceof Integer i) {
            out.writeByte(3);
            out.writeInt(i);
        } else if (v instanceof Long l) {
            out.writeByte(4);
            out.writeLong(l);
        } else if (v instanceof Float f) {
            out.writeByte(5);
            out.writeFloat(f);
        } else if (v instanceof Double d) {
            out.writeByte(6);
            out.writeDouble(d);
        } else if (v instanceof String s) {
            out.writeByte(7);
            byte[] utf = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.writeInt(utf.length);
            out.write(utf);
        } else if (v instanceof byte[] a) {
            out.writeByte(8);
            out.writeInt(a.length);
            out.write(a);
        } else if (v instanceof int[] a) {
            out.writeByte(9);
            out.writeInt(a.length);
            for (int x : a) {
                out.writeInt(x);
            }
        } else if (v instanceof long[] a) {
            out.writeByte(10);
            out.writeInt(a.length);
            for (long x : a) {
                out.writeLong(x);
            }
        } else if (v instanceof StandinDataContainer c) {
            out.writeByte(11);
            c.write(out);
        } else {
            throw new IOException("Cannot write " + v.getClass());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        return switch (tag) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 7 -> new String(readBytes(in), java.nio.charset.StandardCharsets.UTF_8);
            case 8 -> readBytes(in);
            case 9 -> {
                int n = length(in);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) {
                    a[i] = in.readInt();
                }
                yield a;
            }
            case 10 -> {
                int n = length(in);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) {
                    a[i] = in.readLong();
                }
                yield a;
            }
            case 11 -> read(in);
            default -> throw new IOException("Unknown value tag " + tag);
        };
    }

    private static int length(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) {
            throw new IOException("Bad length " + n);
        }
        return n;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] a = new byte[length(in)];
        in.readFully(a);
        return a;
    }
}
