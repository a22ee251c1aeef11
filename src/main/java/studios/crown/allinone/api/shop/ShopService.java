package studios.crown.allinone.api.shop;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.economy.Currency;

/**
 * Buy and sell against configured shops.
 *
 * <p>Buy, sell and sellAll complete asynchronously. Refusals such as insufficient funds come back
 * as a ShopResult status.
 */
public interface ShopService {

  /** Every shop category. */
  List<ShopCategory> categories();

  /**
   * Empty when no category has that id.
   */
  Optional<ShopCategory> category(String id);

  /** Looks up an item by its {@link ShopItem#key()} key. */
  Optional<ShopItem> item(String key);

  /** The currency shop items trade in. */
  Currency currency();

  /** The cost of buying {@code quantity} of {@code item}, or empty if it cannot be bought. */
  Optional<BigDecimal> buyTotal(ShopItem item, int quantity);

  /** The value of selling {@code quantity} of {@code item}, or empty if it cannot be sold. */
  Optional<BigDecimal> sellTotal(ShopItem item, int quantity);

  /** Buys {@code quantity} of an item for a player. */
  CompletableFuture<ShopResult> buy(Player player, ShopItem item, int quantity);

  /** Sells {@code quantity} of an item from a player. */
  CompletableFuture<ShopResult> sell(Player player, ShopItem item, int quantity);

  /** Sells everything sellable in the player's inventory. */
  CompletableFuture<ShopResult> sellAll(Player player);

  /** The shop item a stack sells as. */
  Optional<ShopItem> sellableAs(ItemStack stack);
}
