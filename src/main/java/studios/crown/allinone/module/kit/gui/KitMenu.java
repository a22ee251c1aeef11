/*
 * Shows one viewer a paged menu of kits, built on PaginatedMenu. entries takes the kits from
 * KitService, already sorted by display name. buttonFor works out each kit's state for this viewer
 * once: permission, remaining cooldown and a spent one-time use. It uses that state both to draw
 * the icon and to decide whether a click does anything. Clicking an available kit closes the
 * inventory and hands the player and kit to the caller's KitAction; the menu never claims a kit
 * itself. The price function supplies the rendered price for the lore.
 */
package studios.crown.allinone.module.kit.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.kit.Kit;
import studios.crown.allinone.api.kit.KitService;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.core.gui.Button;
import studios.crown.allinone.core.gui.ItemBuilder;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.core.gui.PaginatedMenu;

/** A menu listing every kit. */
public final class KitMenu extends PaginatedMenu<Kit> {

  private final KitService kits;
  private final MessageService messages;
  private final Player viewer;
  private final Function<Kit, Component> price;
  private final KitAction onClaim;

  public KitMenu(
      Component title,
      LayoutParser.Layout layout,
      MenuStyle style,
      KitService kits,
      MessageService messages,
      Player viewer,
      Function<Kit, Component> price,
      KitAction onClaim) {
    super("kits", title, layout, style, messages);
    this.kits = kits;
    this.messages = messages;
    this.viewer = viewer;
    this.price = price;
    this.onClaim = onClaim;
  }

  @Override
  protected List<Kit> entries() {
    return kits.kits();
  }

  @Override
  protected Button buttonFor(Kit kit) {
    boolean permitted = kit.isPermittedFor(viewer);
    Optional<Duration> cooldown = this.kits.cooldownRemaining(viewer.getUniqueId(), kit);
    boolean used = this.kits.hasUsedOneTime(viewer.getUniqueId(), kit);
    // A kit is available only when all three checks pass, for example a permitted kit with no
    // remaining cooldown that is not a spent one-time kit.
    boolean available = permitted && cooldown.isEmpty() && !used;

    return Button.of(
        icon(kit, permitted, cooldown, used, available),
        click -> {
          // Clicks on unavailable kits do nothing; the lore status line already explains why.
          if (!available) {
            return;
          }
          click.viewer().closeInventory();
          // The click's own viewer is passed, not the viewer field.
          onClaim.accept(click.viewer(), kit);
        });
  }

  private ItemStack icon(
      Kit kit, boolean permitted, Optional<Duration> cooldown, boolean used, boolean available) {

    Material material;
    // Precedence: no permission shows a barrier, then a spent or cooling kit shows a clock, and
    // only an available kit shows its configured icon. An unknown icon name, or a material that is
    // not an item, falls back to a chest.
    if (!permitted) {
      material = Material.BARRIER;
    } else if (cooldown.isPresent() || used) {
      material = Material.CLOCK;
    } else {
      material =
          kit.icon()
              .map(Material::matchMaterial)
              .filter(m -> m != null && m.isItem())
              .orElse(Material.CHEST);
    }

    List<Component> lore = new ArrayList<>();
    for (String line : kit.description()) {
      lore.add(messages.parse(line));
    }
    // The blank spacer appears only when a description was written.
    if (!lore.isEmpty()) {
      lore.add(Component.empty());
    }
    lore.add(messages.component("kit.gui.items", Placeholders.number("count", kit.items().size())));
    // This line shows the kit's full configured cooldown; the time still to wait goes in the
    // status line below.
    if (!kit.cooldown().isZero()) {
      lore.add(
          messages.component(
              "kit.gui.cooldown", Placeholders.duration("time", kit.cooldown())));
    }
    // The price text comes from the caller's function, so the menu does not format amounts itself.
    if (kit.isPriced()) {
      lore.add(
          messages.component(
              "kit.gui.price", Placeholders.component("price", price.apply(kit))));
    }
    lore.add(Component.empty());

    // Only one status line is added, checked in this order: locked first, then spent one-time use,
    // then cooldown, else the claim prompt.
    if (!permitted) {
      lore.add(messages.component("kit.gui.locked", Placeholders.text("permission", kit.permission())));
    } else if (used) {
      lore.add(messages.component("kit.gui.one-time-used"));
    } else if (cooldown.isPresent()) {
      lore.add(
          messages.component("kit.gui.on-cooldown", Placeholders.duration("time", cooldown.get())));
    } else {
      lore.add(messages.component("kit.gui.click-claim"));
    }

    // Only available kits glow.
    return ItemBuilder.of(material)
        .name(messages.parse(kit.displayName()))
        .lore(lore)
        .glowing(available)
        .hideDetails()
        .build();
  }

  /**
   * Callback run when an available kit is clicked, with the clicking player and the kit.
   */
  @FunctionalInterface
  public interface KitAction {
    void accept(Player player, Kit kit);
  }
}
