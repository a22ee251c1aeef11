/*
 * Shows a fixed list of options in the slots a parsed layout marks 'o'. Each option is drawn by
 * the icon function, and a click hands the clicking player and that option to onChoose. The first
 * 'i', 'x' and 'b' slots get the info item, a close button and a back button; the info and back
 * items appear only when their Optional is present. Every '#' slot becomes inert filler.
 * Menu.refresh calls populate, so each refresh redraws the menu from the same copied option list.
 */
package studios.crown.allinone.core.gui;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A layout-defined grid of selectable options plus an info slot and optional nav buttons.
 *
 * <p>The back button is a callback, not an id: what opening the parent means is the parent's decision.
 */
public final class ChoiceMenu<T> extends Menu {

    public static final char SLOT_OPTION = 'o';
    public static final char SLOT_INFO = 'i';

    private final LayoutParser.Layout layout;
    private final MenuStyle style;
    private final List<T> options;
    private final Function<T, ItemStack> icon;
    private final BiConsumer<Player, T> onChoose;
    private final Optional<ItemStack> info;
    private final Optional<Runnable> onBack;

    public ChoiceMenu(
        final String id,
        final Component title,
        final LayoutParser.Layout layout,
        final MenuStyle style,
        final List<T> options,
        final Function<T, ItemStack> icon,
        final BiConsumer<Player, T> onChoose,
        final Optional<ItemStack> info,
        final Optional<Runnable> onBack
    ) {
        super(id, title, layout.rows());
        this.layout = layout;
        this.style = style;
        // List.copyOf snapshots the options, so later edits to the caller's list never reach the
        // menu, and it throws on a null element.
        this.options = List.copyOf(options);
        this.icon = icon;
        this.onChoose = onChoose;
        this.info = info;
        this.onBack = onBack;
    }

    @Override
    protected void populate() {
        // With five 'o' slots and seven options, options 0-4 fill the slots and 5-6 are never
        // shown. With three options, the last two 'o' slots stay empty, since fill only touches
        // '#' slots.
        final List<Integer> slots = this.layout.slots(SLOT_OPTION);

        // Options fill the layout's option slots in order; extras past the end are not shown.
        for (int index = 0; index < slots.size() && index < this.options.size(); index++) {
            final T option = this.options.get(index);
            button(slots.get(index), Button.of(
                this.icon.apply(option),
                click -> this.onChoose.accept(click.viewer(), option)
            ));
        }

        final int infoSlot = this.layout.firstSlot(SLOT_INFO, -1);
        if (infoSlot >= 0 && this.info.isPresent()) {
            button(infoSlot, Button.inert(this.info.get()));
        }

        final int closeSlot = this.layout.firstSlot('x', -1);
        if (closeSlot >= 0) {
            button(closeSlot, Button.of(this.style.close(), click -> click.viewer().closeInventory()));
        }
        final int backSlot = this.layout.firstSlot('b', -1);
        if (backSlot >= 0 && this.onBack.isPresent()) {
            button(backSlot, Button.of(this.style.back(), click -> this.onBack.get().run()));
        }

        fill(this.layout, '#', this.style.filler());
    }
}
