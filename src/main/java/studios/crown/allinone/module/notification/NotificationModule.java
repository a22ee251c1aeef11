/*
 * Builds the boss-bar service at load and the notification service on top of that same instance,
 * registering both for other modules. onEnable ties boss bars to player join and quit and sweeps
 * them every second; a reload changes only the visible cap, and disabling hides all bars. The
 * bossBars field is set in onLoad, so the other callbacks depend on onLoad having run first.
 */
package studios.crown.allinone.module.notification;

import java.time.Duration;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.notification.NotificationService;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.ui.BossBarService;
import studios.crown.allinone.module.notification.service.BossBarServiceImpl;
import studios.crown.allinone.module.notification.service.NotificationServiceImpl;

/** {@code notification} — the shared notification channel. */
public final class NotificationModule implements studios.crown.allinone.api.module.Module {

  private BossBarServiceImpl bossBars;

  @Override
  public ModuleDescriptor descriptor() {
    return new ModuleDescriptor(
        "notification",
        "Notifications",
        Set.of("profile"),
        Set.of(),
        true);
  }

  @Override
  public void onLoad(ModuleContext context) {
    // The visible cap is read clamped to 1 through 10 with a default of 4, and the service reads
    // the current time through the System::currentTimeMillis supplier.
    bossBars =
        new BossBarServiceImpl(
            context.plugin().getServer(),
            System::currentTimeMillis,
            context.config().getInt("boss-bars.max-visible", 4, 1, 10));

    NotificationServiceImpl notifications =
        new NotificationServiceImpl(
            context.plugin().getServer(),
            context.services().require(PlayerDataService.class),
            bossBars);

    context.services().register(BossBarService.class, bossBars);
    context.services().register(NotificationService.class, notifications);

    context
        .help()
        .summary(
            "Chat, action bar, title, sound, particle and boss-bar notifications, "
                + "delivered the same way by every module. No commands.");
  }

  @Override
  public void onEnable(ModuleContext context) {
    context.registerListener(
        new Listener() {
          // MONITOR priority runs these after handlers at every other priority.
          @EventHandler(priority = EventPriority.MONITOR)
          public void onJoin(PlayerJoinEvent event) {
            bossBars.joined(event.getPlayer());
          }

          @EventHandler(priority = EventPriority.MONITOR)
          public void onQuit(PlayerQuitEvent event) {
            bossBars.left(event.getPlayer().getUniqueId());
          }
        });

    // Sweep the boss bars once a second.
    Duration sweep = Duration.ofSeconds(1);
    // The first sweep waits one second, then repeats every second on the main thread.
    context.tasks().repeatSync(sweep, sweep, bossBars::sweep);
  }

  @Override
  public void onReload(ModuleContext context) {
    // Only the visible cap is re-read; the clock and the registered services stay as built in
    // onLoad.
    bossBars.maxVisible(context.config().getInt("boss-bars.max-visible", 4, 1, 10));
  }

  @Override
  public void onDisable(ModuleContext context) {
    // Hides every bar so none stay on screen after the module stops sweeping them.
    bossBars.hideAll();
  }
}
