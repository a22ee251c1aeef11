package studios.crown.allinone.core.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.gui.MenuHandle;

/**
 * A server-side {@link org.bukkit.inventory.InventoryHolder} that maps inventory slots to {@link Button}s.
 *
 * <p>Buttons fire only when the server itself renders them. Clicking anything that never went
 * through {@link #populate()} does nothing - there is no item-metadata string for a crafted item to
 * spoof.
 *
 * <p>Call {@link #refresh()} after any change that could alter what a button does.
 */
public abstract class Menu implements MenuHandle {

    /** Slots per row in a chest inventory. */
    public static final int ROW_WIDTH = 9;

    /** Rows in a double chest, the largest single inventory Bukkit can open. */
    public static final int MAX_ROWS = 6;

    private final String id;
    private final Component title;
    private final int size;
    /**
     * One button per slot. Placing again replaces the earlier button.
     */
    private final Map<Integer, Button> buttons = new HashMap<>();
    private Inventory inventory;

    /**
     * @param id a stable identifier, used in diagnostics
     * @param title the window title
     * @param rows 1-6
     */
    protected Menu(final String id, final Component title, final int rows) {
        // Bukkit chest inventories only come in whole rows of 9, up to 6.
        if (rows < 1 || rows > MAX_ROWS) {
            throw new IllegalArgumentException(
                "Menu '" + id + "' asked for " + rows + " rows; 1-" + MAX_ROWS + " is valid.");
        }
        this.id = id;
        this.title = title;
        this.size = rows * ROW_WIDTH;
    }

    @Override
    public final String id() {
        return this.id;
    }

    /** Slot count of the whole inventory. */
    public final int size() {
        return this.size;
    }

    /** {@inheritDoc} The inventory is created lazily so subclass fields are initialised before {@link #populate()} runs. */
    @Override
    public final Inventory getInventory() {
        // Created on first request. Populating in the constructor would run before subclass fields
        // are assigned.
        if (this.inventory == null) {
            this.inventory = Bukkit.createInventory(this, this.size, this.title);
            // The inventory now exists, so this refresh both populates and renders.
            refresh();
        }
        return this.inventory;
    }

    /** Rebuilds the slot-to-button map from current data and repaints the inventory. */
    @Override
    public final void refresh() {
        // Cleared first, so a button that the new populate no longer places does not linger.
        this.buttons.clear();
        populate();
        // Before first open, only the map is rebuilt. Rendering waits until getInventory creates
        // the window.
        if (this.inventory != null) {
            render();
        }
    }

    /** Nothing by default. */
    @Override
    public void closedBy(final Player viewer) {
        // no-op
    }

    /**
     * Lays out the buttons. Called on first open and again after every {@link #refresh()}.
     */
    protected abstract void populate();

    /** Places {@code button} in {@code slot}, replacing whatever was there. */
    protected final void button(final int slot, final Button button) {
        // Out-of-range slots are silently ignored, including -1.
        if (slot < 0 || slot >= this.size) {
            return;   // an out-of-range slot is a layout bug; dropping it beats crashing on open
        }
        this.buttons.put(slot, button);
    }

    /** Places a decorative, never-clickable item in {@code slot}. */
    protected final void decoration(final int slot, final ItemStack icon) {
        button(slot, Button.inert(icon));
    }

    /**
     * Fills every {@code symbol} slot of {@code layout} that no button occupies with {@code icon}.
     *
     * <p>This is how the {@code #} filler symbol becomes dead space.
     */
    protected final void fill(
        final LayoutParser.Layout layout,
        final char symbol,
        final ItemStack icon
    ) {
        for (final int slot : layout.slots(symbol)) {
            // Existing buttons win, so call fill after placing real buttons.
            if (!this.buttons.containsKey(slot)) {
                decoration(slot, icon);
            }
        }
    }

    /** The button in {@code slot}, if any. Used by the listener for dispatch. */
    public final Optional<Button> buttonAt(final int slot) {
        return Optional.ofNullable(this.buttons.get(slot));
    }

    /**
     * Whether clicking the viewer's own inventory should be allowed.
     *
     * <p>Default {@code false}: every click in the window is cancelled. A menu that overrides this
     * to {@code true} lets the {@link MenuListener} pass through clicks in the viewer's bottom
     * inventory, except those that could move items into the menu (shift-click, double-click,
     * offhand swap, number key). Clicks in the menu itself and drags touching it stay cancelled.
     */
    public boolean allowsPlayerInventoryUse() {
        return false;
    }

    private void render() {
        // Unmapped slots stay null and are cleared, since setContents replaces the whole
        // inventory.
        final ItemStack[] contents = new ItemStack[this.size];
        this.buttons.forEach((slot, button) -> contents[slot] = button.icon());
        this.inventory.setContents(contents);
    }

}
