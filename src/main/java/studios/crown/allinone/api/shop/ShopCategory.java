package studios.crown.allinone.api.shop;

import java.util.List;
import java.util.Objects;

/**
 * One shop category and the items listed in it.
 *
 * @param id    stable identifier, the {@link ShopItem#categoryId()} of its items
 * @param items the items, each placed at its own {@link ShopItem#slot() slot}
 */
public record ShopCategory(String id, List<ShopItem> items) {

  /**
   * The list is copied, so later changes to the caller's list do not change the category.
   */
  public ShopCategory {
    Objects.requireNonNull(id, "id");
    items = List.copyOf(items);
  }
}
