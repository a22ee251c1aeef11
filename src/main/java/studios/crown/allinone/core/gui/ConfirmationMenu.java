/*
 * Shows a 27-slot dialog whose middle row holds a confirm button in slot 11, the subject item with
 * the question as lore in slot 13, and a cancel button in slot 15, with filler everywhere else.
 * The decided flag ties the two callbacks to the close that follows. A button click sets it before
 * closing, so that close does not also run onCancel. A close without any click runs onCancel once.
 */
package studios.crown.allinone.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.message.MessageService;

/**
 * A three-row confirmation dialog: confirm, the subject carrying the question, and cancel.
 *
 * <p>Closing the dialog without choosing counts as cancel. There is no timeout.
 */
public final class ConfirmationMenu extends Menu {

    private static final int ROWS = 3;
    private static final int CONFIRM_SLOT = 11;
    private static final int SUBJECT_SLOT = 13;
    private static final int CANCEL_SLOT = 15;

    private final MessageService messages;
    private final MenuStyle style;
    private final ItemStack subject;
    private final Component question;
    private final Runnable onConfirm;
    private final Runnable onCancel;
    private boolean decided;

    public ConfirmationMenu(
        final Component title,
        final Component question,
        final ItemStack subject,
        final MessageService messages,
        final MenuStyle style,
        final Runnable onConfirm,
        final Runnable onCancel
    ) {
        super("confirmation", title, ROWS);
        this.messages = messages;
        this.style = style;
        this.subject = subject;
        this.question = question;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected void populate() {
        button(CONFIRM_SLOT, Button.of(
            ItemBuilder.of(Material.LIME_CONCRETE)
                .name(this.messages.component("gui.confirm"))
                .hideDetails()
                .build(),
            click -> {
                // Set before closeInventory because closing fires the close event, which
                // MenuListener routes to closedBy; if it were still false, a confirm would also
                // run onCancel.
                this.decided = true;
                click.viewer().closeInventory();
                this.onConfirm.run();
            }
        ));

        button(SUBJECT_SLOT, Button.inert(
            ItemBuilder.copyOf(this.subject)
                .lore(List.of(this.question))
                .build()
        ));

        button(CANCEL_SLOT, Button.of(
            ItemBuilder.of(Material.RED_CONCRETE)
                .name(this.messages.component("gui.cancel"))
                .hideDetails()
                .build(),
            click -> {
                this.decided = true;
                click.viewer().closeInventory();
                this.onCancel.run();
            }
        ));

        // The three buttons leave 24 of the 27 slots, and each of those gets an inert filler, so
        // every slot in the window holds a button.
        for (int slot = 0; slot < size(); slot++) {
            if (buttonAt(slot).isEmpty()) {
                decoration(slot, this.style.filler());
            }
        }
    }

    @Override
    public void closedBy(final Player viewer) {
        // Only the first close that no button click preceded reaches onCancel, because decided is
        // never reset afterwards.
        if (!this.decided) {
            this.decided = true;
            this.onCancel.run();
        }
    }
}
