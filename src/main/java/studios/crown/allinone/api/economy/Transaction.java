package studios.crown.allinone.api.economy;

/**
 * One recorded balance change, as listed by {@link EconomyService#history}.
 */
public record Transaction() {
}
