package studios.crown.allinone.api.notification;

import org.bukkit.entity.Player;

/** Delivers an authored notification across chat, HUD and world-feedback surfaces. */
public interface NotificationService {

    /**
     * A surface left as Optional.empty() has nothing to deliver.
     */
    void notify(Player player, Notification notification);

    /** Sends the notification to every online player and returns the number of recipients. */
    int broadcast(Notification notification);
}
