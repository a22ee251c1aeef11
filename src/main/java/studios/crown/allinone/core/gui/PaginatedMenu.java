package studios.crown.allinone.core.gui;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;

/**
 * A {@link Menu} that lays out a list across the slots its layout marks {@code '.'}, with borders,
 * page controls and a close button.
 *
 * <p>The contract is deliberately small. The subclass answers {@link #entries()} and {@link
 * #buttonFor(Object)}; everything else — paging, the arrows, the empty state, the filler — is this
 * class's job, so every paginated menu in the plugin behaves identically.
 */
public abstract class PaginatedMenu<T> extends Menu {

  /** Symbol for an entry slot. */
  public static final char SLOT_ENTRY = '.';

  public static final char SLOT_BORDER = '#';
  public static final char SLOT_PREVIOUS = '<';
  public static final char SLOT_NEXT = '>';
  /** Where the close button goes, if the layout has one. */
  public static final char SLOT_CLOSE = 'x';

  public static final char SLOT_BACK = 'b';

  private final LayoutParser.Layout layout;
  private final MenuStyle style;
  private final MessageService messages;

  private int page;

  protected PaginatedMenu(
      String id, Component title, LayoutParser.Layout layout, MenuStyle style, MessageService messages) {
    super(id, title, layout.rows());
    this.layout = layout;
    this.style = style;
    this.messages = messages;
  }

  /** Every entry the menu might show, before paging. */
  protected abstract List<T> entries();

  /** The button for one entry. */
  protected abstract Button buttonFor(T entry);

  /** Hook for extra buttons, run after the navigation is placed and before the border is filled. */
  protected void decorate() {}

  /** What {@code b} does, if the layout has one. Empty when this menu has no parent. */
  protected Optional<Runnable> onBack() {
    return Optional.empty();
  }

  /** The page being shown, counting from zero. */
  protected final int page() {
    return page;
  }

  protected final LayoutParser.Layout layout() {
    return layout;
  }

  protected final MenuStyle style() {
    return style;
  }

  @Override
  protected final void populate() {
    List<Integer> entrySlots = layout.slots(SLOT_ENTRY);
    List<T> all = entries();
    // At least one per page, so a layout without entry slots cannot divide by zero.
    int perPage = Math.max(1, entrySlots.size());
    // Ceiling division with a floor of one page: 23 entries over 7 slots gives 4 pages, and 0
    // entries gives 1.
    int pageCount = Math.max(1, (all.size() + perPage - 1) / perPage);
    // The list may have shrunk since the last draw, so a stale page is pulled back into range,
    // e.g. page 3 becomes 1 when only 2 pages remain.
    page = Math.clamp(page, 0, pageCount - 1);

    int firstIndex = page * perPage;
    for (int offset = 0; offset < entrySlots.size(); offset++) {
      int index = firstIndex + offset;
      // The last page is usually partly filled.
      if (index >= all.size()) {
        break;
      }
      button(entrySlots.get(offset), buttonFor(all.get(index)));
    }
    // The notice appears only when there are no entries at all, never on a short last page.
    if (all.isEmpty()) {
      placeEmptyNotice(entrySlots);
    }

    placeNavigation(pageCount);
    // Runs after navigation and before the border fill, as the decorate hook promises.
    decorate();

    fill(layout, SLOT_BORDER, style.filler());
  }

  /** An inert "nothing here" icon in the middle of the list slots. */
  private void placeEmptyNotice(List<Integer> entrySlots) {
    if (entrySlots.isEmpty()) {
      return;
    }
    // The middle entry slot: with 7 slots this is the fourth one.
    int middle = entrySlots.get(entrySlots.size() / 2);
    button(middle, Button.inert(ItemBuilder.copyOf(style.filler()).name(messages.component("gui.empty")).build()));
  }

  private void placeNavigation(int pageCount) {
    // A result of -1 means the layout has no such symbol; only the first occurrence gets the
    // button.
    int previousSlot = layout.firstSlot(SLOT_PREVIOUS, -1);
    if (previousSlot >= 0 && page > 0) {
      button(
          previousSlot,
          Button.of(
              pageIcon(style.previous(), page /* 1-based "page" of the previous page */),
              click -> {
                // Populate clamps the page again, so a double click cannot leave it out of range.
                page--;
                refresh();
              }));
    }

    int nextSlot = layout.firstSlot(SLOT_NEXT, -1);
    if (nextSlot >= 0 && page < pageCount - 1) {
      button(
          nextSlot,
          Button.of(
              pageIcon(style.next(), page + 2), // natural number of the next page
              click -> {
                page++;
                refresh();
              }));
    }

    int closeSlot = layout.firstSlot(SLOT_CLOSE, -1);
    if (closeSlot >= 0) {
      button(closeSlot, Button.of(style.close(), click -> click.viewer().closeInventory()));
    }

    int backSlot = layout.firstSlot(SLOT_BACK, -1);
    // The back action is taken once per draw and reused by the click handler.
    Optional<Runnable> back = onBack();
    if (backSlot >= 0 && back.isPresent()) {
      button(backSlot, Button.of(style.back(), click -> back.get().run()));
    }
  }

  /** A page-arrow icon with the page it leads to in its lore. */
  private ItemStack pageIcon(ItemStack base, int targetPageNumber) {
    return ItemBuilder.copyOf(base)
        .lore(List.of(messages.component("gui.page", Placeholders.number("page", targetPageNumber))))
        .build();
  }
}
