// Stand-in host: what the console and the players share as command senders (permissions, recorded messages).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;

public abstract class StandinSender implements CommandSender {

    protected final StandinServer server;
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> grants = new LinkedHashMap<>();
    private volatile boolean op;
    private Map<String, Boolean> effective;
    private int effectiveVersion = -1;

    protected StandinSender(StandinServer server) {
        this.server = server;
    }

    /** The label printed before each line this sender is sent, e.g. "alice" or "console". */
    protected abstract String label();

    /** Plain text of a component, as recorded. */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ---- recorded output ----

    /** Records one line as sent to this sender and echoes it on the host's output. */
    protected void record(String line) {
        synchronized (messages) {
            messages.add(line);
        }
        server.echo("[" + label() + "] " + line);
    }

    /** Every chat line this sender was sent, as plain text, oldest first. */
    public List<String> messages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    @Override
    public void sendMessage(Component message) {
        record(plain(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        record(plain(message));
    }

    @Override
    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        record(plain(message));
    }

    @Override
    public void sendMessage(SignedMessage signedMessage, ChatType.Bound boundChatType) {
        Component shown = signedMessage.unsignedContent() != null ? signedMessage.unsignedContent()
                : Component.text(signedMessage.message());
        record(plain(shown));
    }

    @Override
    public Server getServer() {
        return server;
    }

    // ---- permissions ----

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        // Op status lives only in this field here and ends with the object, while a server keeps a
        // player's op status in its operator list.
        this.op = value;
        recalculatePermissions();
    }

    /** Host: grants a node explicitly (true). */
    public void grant(String node) {
        set(node, true);
    }

    /** Host: removes an explicit grant or denial of a node. */
    public void revoke(String node) {
        synchronized (grants) {
            grants.remove(node.toLowerCase(Locale.ROOT));
        }
        recalculatePermissions();
    }

    /** Host: sets a node explicitly to true or false. */
    public void set(String node, boolean value) {
        synchronized (grants) {
            grants.put(node.toLowerCase(Locale.ROOT), value);
        }
        recalculatePermissions();
    }

    private Map<String, Boolean> effective() {
        int version = server.getPluginManager().permissionVersion();
        synchronized (grants) {
            if (effective == null || effectiveVersion != version) {
                effective = server.getPluginManager().effective(isOp(), new LinkedHashMap<>(grants));
                effectiveVersion = version;
            }
            return effective;
        }
    }

    @Override
    public void recalculatePermissions() {
        synchronized (grants) {
            effective = null;
        }
    }

    @Override
    public boolean hasPermission(String name) {
        // A null name ends in a NullPointerException here, while Bukkit's PermissibleBase rejects
        // it with an IllegalArgumentException.
        String key = name.toLowerCase(Locale.ROOT);
        Boolean value = effective().get(key);
        if (value != null) {
            return value;
        }
        Permission perm = server.getPluginManager().getPermission(key);
        return perm != null ? perm.getDefault().getValue(isOp()) : Permission.DEFAULT_PERMISSION.getValue(isOp());
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new LinkedHashSet<>();
        effective().forEach((node, value) -> result.add(new PermissionAttachmentInfo(this, node, null, value)));
        return result;
    }
}
