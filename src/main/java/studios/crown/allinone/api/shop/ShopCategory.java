package studios.crown.allinone.api.shop;

/**
 * One shop category and the items listed in it.
 */
public record ShopCategory() {
}
