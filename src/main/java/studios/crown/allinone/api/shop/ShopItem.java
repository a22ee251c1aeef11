package studios.crown.allinone.api.shop;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * One item as listed in a shop category.
 *
 * @param key stable identifier
 * @param categoryId owning category
 * @param id id within the category
 * @param prototype the item to give; cloned on the way in
 * @param buyPrice price to buy, empty if it cannot be bought
 * @param sellPrice price when sold, empty if it cannot be sold
 * @param permission required permission, empty for none
 * @param slot GUI slot within the category
 */
public record ShopItem(
    String key,
    String categoryId,
    String id,
    ItemStack prototype,
    Optional<BigDecimal> buyPrice,
    Optional<BigDecimal> sellPrice,
    Optional<String> permission,
    int slot) {

  /**
   * The prototype is cloned, so the caller's later edits do not change the listing. slot is not
   * range-checked here.
   */
  public ShopItem {
    Objects.requireNonNull(key, "key");
    Objects.requireNonNull(categoryId, "categoryId");
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(prototype, "prototype");
    Objects.requireNonNull(buyPrice, "buyPrice");
    Objects.requireNonNull(sellPrice, "sellPrice");
    Objects.requireNonNull(permission, "permission");
    prototype = prototype.clone();
  }

  /** A fresh copy of the prototype with the amount set, at least one. */
  public ItemStack stack(final int amount) {
    // A fresh clone each call, so setting the amount never alters the stored prototype.
    final ItemStack copy = prototype.clone();
    // Amounts below one become one, so 0 or -5 yield a single item. No upper bound is applied
    // here.
    copy.setAmount(Math.max(1, amount));
    return copy;
  }

  /** Whether the given stack is this item. */
  public boolean matches(final ItemStack stack) {
    // Null and air never match. isSimilar ignores amount, so a stack of 64 matches a prototype of
    // 1.
    return stack != null && !stack.getType().isAir() && prototype.isSimilar(stack);
  }

  public boolean isBuyable() {
    return buyPrice.isPresent();
  }

  public boolean isSellable() {
    return sellPrice.isPresent();
  }
}
