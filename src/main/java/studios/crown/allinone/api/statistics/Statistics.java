/*
 * Holds the built-in statistic key strings as constants, so callers can pass them to
 * StatisticService methods such as increment, value and top instead of writing the literals by
 * hand.
 */
package studios.crown.allinone.api.statistics;

/**
 * Built-in statistic keys. They are plain strings, so other keys can be used alongside them.
 */
public final class Statistics {

  public static final String BLOCKS_MINED = "blocks_mined";

  public static final String BLOCKS_PLACED = "blocks_placed";

  public static final String MOBS_KILLED = "mobs_killed";

  public static final String PLAYERS_KILLED = "players_killed";

  public static final String DEATHS = "deaths";

  public static final String DISTANCE_TRAVELLED = "distance_travelled";

  public static final String PLAYTIME_SECONDS = "playtime_seconds";

  /**
   * Earned and spent money are tracked under separate keys, so a net figure has to be computed
   * from both values.
   */
  public static final String MONEY_EARNED = "money_earned";

  public static final String MONEY_SPENT = "money_spent";

  public static final String ITEMS_SOLD = "items_sold";

  public static final String ITEMS_BOUGHT = "items_bought";

  public static final String CRATES_OPENED = "crates_opened";

  public static final String VOTES = "votes";

  public static final String QUESTS_COMPLETED = "quests_completed";

  public static final String COMMANDS_USED = "commands_used";

  /**
   * The private constructor keeps this constants-only class from being instantiated.
   */
  private Statistics() {}
}
