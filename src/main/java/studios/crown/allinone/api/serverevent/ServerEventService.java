package studios.crown.allinone.api.serverevent;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Runs the server's configured timed events. Other modules can read the active flags to react.
 */
public interface ServerEventService {

  List<ServerEvent> events();

  Optional<ServerEvent> event(String id);

  List<Active> active();

  boolean isActive(String eventId);

  /** Looks up a flag of the active events. */
  Optional<String> flag(String key);

  /**
   * Starts an event.
   *
   * @param duration overrides the configured duration for this run, or empty to use the default
   */
  StartResult start(String eventId, Optional<Duration> duration);

  /** Ends an active event early. */
  boolean stop(String eventId);

  /** What is currently running, and until when. */
  record Active(ServerEvent event, Instant startedAt, Instant endsAt) {
    /** Time left until the end, never negative. */
    public Duration remaining(Instant now) {
      // This is negative once now passes endsAt. For example, five minutes past gives minus five
      // minutes, which is returned as ZERO.
      Duration left = Duration.between(now, endsAt);
      return left.isNegative() ? Duration.ZERO : left;
    }
  }

  /**
   * Only STARTED means a run began; the other values leave the active list unchanged.
   */
  enum StartResult {
    /** Started. */
    STARTED,
    /** No such event. */
    UNKNOWN,
    /** It is already running. */
    ALREADY_ACTIVE,
    /** The start was cancelled. */
    CANCELLED;
  }
}
