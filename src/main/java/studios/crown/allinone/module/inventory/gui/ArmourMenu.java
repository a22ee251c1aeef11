package studios.crown.allinone.module.inventory.gui;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.core.gui.Button;
import studios.crown.allinone.core.gui.ItemBuilder;
import studios.crown.allinone.core.gui.Menu;
import studios.crown.allinone.core.gui.MenuStyle;

/**
 * A read-only display of another player's armour and off-hand.
 *
 * <p>The icons are clones of the real items rather than their own representations, so an enchantment
 * or a custom name is visible exactly as the player sees it.
 */
public final class ArmourMenu extends Menu {

    private static final int ROWS = 1;

    /** Helmet, chestplate, leggings, boots, off-hand — in that reading order. */
    private static final int[] SLOTS = {1, 2, 3, 4, 6};

    private final PlayerInventory target;
    private final MessageService messages;
    private final MenuStyle style;

    public ArmourMenu(Component title, PlayerInventory target, MessageService messages, MenuStyle style) {
        super("invsee-armour", title, ROWS);
        this.target = target;
        this.messages = messages;
        this.style = style;
    }

    @Override
    protected void populate() {
        // pieces, labels and SLOTS are read in parallel by index, so all three must keep the same
        // length and order.
        ItemStack[] pieces = {
                target.getHelmet(), target.getChestplate(), target.getLeggings(),
                target.getBoots(), target.getItemInOffHand()
        };
        String[] labels = {"helmet", "chestplate", "leggings", "boots", "offhand"};

        for (int i = 0; i < SLOTS.length; i++) {
            // Both null and air count as an empty slot and show a pane named by
            // "invsee.armour.empty-" plus the label.
            ItemStack icon = pieces[i] == null || pieces[i].getType().isAir()
                    ? empty(labels[i])
                    : pieces[i].clone();
            button(SLOTS[i], Button.inert(icon));
        }
        // Filler runs after the buttons so it only fills slots that no button took.
        for (int slot = 0; slot < size(); slot++) {
            if (buttonAt(slot).isEmpty()) decoration(slot, style.filler());
        }
    }

    private ItemStack empty(String label) {
        return ItemBuilder.of(Material.LIGHT_GRAY_STAINED_GLASS_PANE)
                .name(messages.component("invsee.armour.empty-" + label))
                .hideDetails()
                .build();
    }
}
