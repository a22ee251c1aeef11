/*
 * Checks, stores and renders player nicknames. setNickname runs its checks in a fixed order:
 * formatting permission through parseFor, then length, allowed characters and blacklist against
 * the plain text, then asynchronous lookups for impersonation and uniqueness, and finally apply on
 * the main thread through the task service, which fires a cancellable event before storing.
 * Rendered display names are cached per player in a concurrent map, and the paths that change a
 * nickname or the settings remove entries so displayName rebuilds them. refresh re-checks a stored
 * nickname against the player's current permissions.
 */
package studios.crown.allinone.module.nick.service;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;

import studios.crown.allinone.api.event.NicknameChangeEvent;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.nick.NicknameService;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.player.PlayerProfile;
import studios.crown.allinone.api.player.ProfileService;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.core.event.Events;
import studios.crown.allinone.module.nick.config.NickSettings;
import studios.crown.allinone.util.Text;

/**
 * The behaviour behind {@link NicknameService}, plus a few extra operations
 * the interface does not declare.
 */
public final class NicknameServiceImpl implements NicknameService {

  /** Colours and the structural tags only &mdash; no decoration. */
  private final MiniMessage colourOnly;

  /** Colours plus decoration. */
  private final MiniMessage colourAndFormat;

  /** Rendered display names, cached until the nickname or the settings change. */
  private final Map<UUID, Component> rendered = new ConcurrentHashMap<>();

  private final PlayerDataService playerData;
  private final ProfileService profiles;
  private final MessageService messages;
  private final TaskService tasks;
  private final Server server;
  private final ModuleLogger logger;

  /**
   * Volatile so a swap made by settings(NickSettings) is seen by other threads; setNickname copies
   * it into a local so one call works against a single snapshot even if a reload lands mid-chain.
   */
  private volatile NickSettings settings;

  public NicknameServiceImpl(
      PlayerDataService playerData,
      ProfileService profiles,
      MessageService messages,
      TaskService tasks,
      Server server,
      ModuleLogger logger,
      NickSettings settings) {
    this.playerData = playerData;
    this.profiles = profiles;
    this.messages = messages;
    this.tasks = tasks;
    this.server = server;
    this.logger = logger;
    this.settings = settings;

    // A tag missing from a resolver is left in the output as literal text, which is how parseFor
    // detects tags outside the allowed set.
    this.colourOnly =
        MiniMessage.builder()
            .tags(
                TagResolver.resolver(
                    StandardTags.color(),
                    StandardTags.gradient(),
                    StandardTags.rainbow(),
                    StandardTags.reset()))
            .build();
    this.colourAndFormat =
        MiniMessage.builder()
            .tags(
                TagResolver.resolver(
                    StandardTags.color(),
                    StandardTags.gradient(),
                    StandardTags.rainbow(),
                    StandardTags.reset(),
                    StandardTags.decorations()))
            .build();
  }

  /**
   * The cache is cleared because each rendered name embeds settings.prefix(), so entries built
   * under the old settings would keep the old prefix.
   */
  public void settings(NickSettings updated) {
    this.settings = updated;
    rendered.clear();
  }

  @Override
  public Optional<String> nickname(UUID playerId) {
    return playerData.nickname(playerId);
  }

  @Override
  public Component displayName(Player player) {
    // render runs at most once per player until refreshOnline, refresh, forget or a settings
    // change removes the entry.
    return rendered.computeIfAbsent(player.getUniqueId(), id -> render(player));
  }

  @Override
  public CompletableFuture<NicknameResult> setNickname(Player actor, UUID targetId, String nickname) {
    // The cast selects the CommandSender overload; passing the Player unchanged would resolve to
    // this same method and recurse forever.
    return setNickname((CommandSender) actor, targetId, nickname);
  }

  public CompletableFuture<NicknameResult> setNickname(CommandSender actor, UUID targetId, String nickname) {
    NickSettings current = settings;
    // The trimmed raw text, tags included, is what gets stored; only the checks below use the
    // plain text.
    String raw = nickname.trim();

    // 1. formatting. Checked before anything else so no time is spent
    //    matching against a string we are going to refuse.
    Optional<Component> parsed = parseFor(actor, raw);
    if (parsed.isEmpty()) {
      return CompletableFuture.completedFuture(NicknameResult.NO_PERMISSION_FORMAT);
    }
    // Length is measured on the visible text, so with the defaults of 3 to 16 a plain "Al" of
    // length 2 gives TOO_SHORT unless the actor holds the length bypass.
    String plain = Text.plain(parsed.get()).trim();

    // 2. shape. Counted against the visible text, not the tags used to
    //    produce it.
    boolean bypassLength = actor.hasPermission("crownstudios.nick.bypass.length");
    if (!bypassLength && plain.length() < current.minLength()) {
      return CompletableFuture.completedFuture(NicknameResult.TOO_SHORT);
    }
    if (!bypassLength && plain.length() > current.maxLength()) {
      return CompletableFuture.completedFuture(NicknameResult.TOO_LONG);
    }
    // The empty check applies even to actors who bypass length, and matches() requires the pattern
    // to cover the whole string, not just part of it.
    if (plain.isEmpty() || !current.allowed().matcher(plain).matches()) {
      return CompletableFuture.completedFuture(NicknameResult.INVALID_CHARACTERS);
    }
    // Blacklist entries are lowercased when settings load and isBlacklisted lowercases the nick,
    // so this is a case-insensitive substring test.
    if (current.isBlacklisted(plain)) {
      return CompletableFuture.completedFuture(NicknameResult.BLACKLISTED);
    }

    // The normalised form is only used as the key for the uniqueness lookup; the impersonation
    // lookup uses the plain text.
    String normalised = Text.normalise(plain);
    boolean bypassUnique = actor.hasPermission("crownstudios.nick.bypass.unique");

    // 3. impersonation of another player's real name, then uniqueness among
    //    nicknames.
    CompletableFuture<NicknameResult> refusal =
        profiles
            .lookupByName(plain)
            .thenCompose(
                owner -> {
                  // Refused only when the matching real name belongs to someone other than the
                  // target, so a player may use their own name as a nickname.
                  if (owner.map(PlayerProfile::uuid).filter(id -> !id.equals(targetId)).isPresent()) {
                    return CompletableFuture.completedFuture(NicknameResult.IMPERSONATION);
                  }
                  // A null result means no refusal; the apply stage treats null as permission to
                  // go ahead.
                  if (!current.requireUnique() || bypassUnique) {
                    return CompletableFuture.<NicknameResult>completedFuture(null);
                  }
                  // A holder equal to the target is ignored, so re-setting one's own nickname is
                  // not reported as taken.
                  return playerData
                      .nicknameHolder(normalised)
                      .thenApply(
                          holder ->
                              holder.filter(id -> !id.equals(targetId)).isPresent()
                                  ? NicknameResult.ALREADY_TAKEN
                                  : null);
                });

    // 4. apply, on the main thread.
    return refusal
        .thenCompose(
            result -> {
              if (result != null) {
                return CompletableFuture.completedFuture(result);
              }
              // apply itself returns a future, so supplySync yields a future of a future and
              // thenCompose(future -> future) flattens it.
              return tasks
                  .supplySync(() -> apply(actor, targetId, raw))
                  .thenCompose(future -> future);
            })
        .exceptionally(
            error -> {
              // Catches failures from the lookups, the scheduled task, the event or storage and
              // turns them into FAILED instead of an exceptional future.
              logger.error("Could not set nickname for " + targetId, error);
              return NicknameResult.FAILED;
            });
  }

  /** Fires the change event and stores the nickname; runs on the main thread. */
  private CompletableFuture<NicknameResult> apply(CommandSender actor, UUID targetId, String raw) {
    // Listeners see the raw tagged string; if they cancel, nothing is stored and the caller gets
    // CANCELLED.
    NicknameChangeEvent event = new NicknameChangeEvent(actor, targetId, raw);
    if (Events.cancelled(event)) {
      return CompletableFuture.completedFuture(NicknameResult.CANCELLED);
    }
    return playerData
        .setNickname(targetId, raw)
        .thenApply(
            ignored -> {
              // Runs only after storage completes, so the re-render reads the new nickname.
              refreshOnline(targetId);
              return NicknameResult.SET;
            });
  }

  @Override
  public CompletableFuture<Void> clearNickname(UUID targetId) {
    // The event names the console as actor and a null nickname; a cancelled clear still completes
    // normally, so callers cannot tell it apart from a successful one.
    return tasks
        .supplySync(
            () -> {
              NicknameChangeEvent event =
                  new NicknameChangeEvent(server.getConsoleSender(), targetId, null);
              if (Events.cancelled(event)) {
                return CompletableFuture.<Void>completedFuture(null);
              }
              return playerData.setNickname(targetId, null).thenRun(() -> refreshOnline(targetId));
            })
        .thenCompose(future -> future);
  }

  /**
   * Re-applies a player's nickname, stripping formatting the player is no
   * longer permitted to use.
   */
  public void refresh(Player player) {
    // Removed first so applyDisplayName at the end renders afresh instead of using the cached
    // name.
    rendered.remove(player.getUniqueId());

    Optional<String> stored = playerData.nickname(player.getUniqueId());
    // An empty parse means the stored nickname contains tags the player may no longer use.
    if (stored.isPresent() && parseFor(player, stored.get()).isEmpty()) {
      // No longer permitted: keep only the plain text.
      String stripped = Text.plain(colourAndFormat.deserialize(stored.get()));
      // Storage is not awaited; a failure is only logged.
      playerData
          .setNickname(player.getUniqueId(), stripped)
          .exceptionally(
              error -> {
                logger.error("Could not strip formatting from the nickname of " + player.getName(), error);
                return null;
              });
      logger.debug("Stripped formatting from the nickname of {}: permission lost.", player.getName());
    }

    applyDisplayName(player);
  }

  /**
   * Drops only the cached rendering; the stored nickname is untouched.
   */
  public void forget(UUID playerId) {
    rendered.remove(playerId);
  }

  /**
   * The nickname parsed with the tags the actor may use, or empty when it
   * contains brackets the actor may not use.
   *
   * <p>Any {@code <} left in the plain text after parsing means a tag outside
   * the allowed set, so the nickname is refused.
   */
  private Optional<Component> parseFor(Permissible actor, String raw) {
    boolean colour = actor.hasPermission("crownstudios.nick.color");
    boolean format = actor.hasPermission("crownstudios.nick.format");

    // Text without '<' needs no permission and becomes a plain component.
    boolean hasTags = raw.indexOf('<') >= 0;
    if (!hasTags) {
      return Optional.of(Component.text(raw));
    }
    if (!colour && !format) {
      return Optional.empty();
    }

    // The format permission alone grants colour tags as well, since colourAndFormat includes them.
    MiniMessage parser = format ? colourAndFormat : colourOnly;
    Component parsed = parser.deserialize(raw);
    // For example a colour-only actor sending "<bold>Bob" gets the bold tag left as literal text,
    // so the plain text still holds '<' and the nickname is refused.
    if (Text.plain(parsed).indexOf('<') >= 0) {
      // A tag outside the allowed set is left as literal text; refuse it.
      return Optional.empty();
    }
    return Optional.of(parsed);
  }

  /**
   * Stored nicknames are rendered with every colour and decoration tag regardless of current
   * permissions; stripping disallowed ones is left to refresh.
   */
  private Component render(Player player) {
    Optional<String> stored = playerData.nickname(player.getUniqueId());
    if (stored.isEmpty()) {
      return Component.text(player.getName());
    }
    Component prefix = messages.parse(settings.prefix());
    return prefix.append(colourAndFormat.deserialize(stored.get()));
  }

  private void refreshOnline(UUID targetId) {
    // The cache entry is removed even when the player is offline, so a later displayName call
    // renders the new value.
    Player online = server.getPlayer(targetId);
    // Drop the cached rendering so the new nickname is rendered.
    rendered.remove(targetId);
    if (online != null) {
      applyDisplayName(online);
    }
  }

  /**
   * Goes through displayName, so it reuses the cache; the tab list name is set only when
   * applyToTab is on.
   */
  private void applyDisplayName(Player player) {
    Component name = displayName(player);
    player.displayName(name);
    if (settings.applyToTab()) {
      player.playerListName(name);
    }
  }
}
