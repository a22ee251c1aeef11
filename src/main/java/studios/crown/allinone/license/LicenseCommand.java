package studios.crown.allinone.license;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.permission.Permissions;

/**
 * {@code /license}: shows the licence status.
 *
 * <p>Registered even when the licence blocks startup, so it cannot rely on the message service;
 * it sends plain English text.
 */
public final class LicenseCommand {

    private static final DateTimeFormatter CHECKED_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    private LicenseCommand() {
        throw new AssertionError("Utility class");
    }

    /**
     * The command tree. {@code status} is read each time the command runs, so it shows the latest
     * check.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> tree(Supplier<LicenseStatus> status) {
        // The admin node guards it: the status names the edition and part of the key.
        return Commands.literal("license")
                .requires(source -> Senders.has(source, Permissions.ADMIN_USE))
                .executes(context -> {
                    show(context.getSource().getSender(), status.get());
                    return Command.SINGLE_SUCCESS;
                });
    }

    private static void show(CommandSender sender, LicenseStatus status) {
        NamedTextColor stateColour = switch (status.state()) {
            case ACTIVE -> NamedTextColor.GREEN;
            case BLOCKED -> NamedTextColor.RED;
            case UNCHECKED -> NamedTextColor.YELLOW;
        };
        sender.sendMessage(line("Licence: ", Component.text(status.state().name(), stateColour)));
        sender.sendMessage(line("Edition: ", Component.text(status.channel())));
        sender.sendMessage(line("Key: ", Component.text(status.keyMask())));
        sender.sendMessage(line("Checked: ", Component.text(status.checkedAt()
                .map(CHECKED_FORMAT::format).orElse("not yet"))));
        sender.sendMessage(line("Detail: ", Component.text(status.message())));
    }

    private static Component line(String label, Component value) {
        return Component.text(label, NamedTextColor.GRAY).append(value.colorIfAbsent(NamedTextColor.WHITE));
    }
}
