package studios.crown.allinone.api.service;

/**
 * Ranking for competing implementations of the same service, ascending.
 */
public enum ServicePriority {
  /**
   * Declaration order is the ranking: ordinal 0 for LOWEST up to 4 for HIGHEST.
   */
  LOWEST,
  LOW,
  NORMAL,
  HIGH,
  HIGHEST;
}
