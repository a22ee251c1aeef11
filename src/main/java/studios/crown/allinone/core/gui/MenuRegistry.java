package studios.crown.allinone.core.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.slf4j.Logger;

import studios.crown.allinone.api.gui.MenuHandle;
import studios.crown.allinone.api.task.TaskService;

/**
 * Which viewer is inside which of our menus, and which module owns it.
 *
 * <p>Opening and bulk closing are scheduled on the main thread through the task service.
 */
public final class MenuRegistry {

    private record Tracked(MenuHandle menu, String ownerModuleId) { }

    /**
     * Written inside main-thread tasks but read by callers on their own thread. A concurrent map
     * keeps those reads consistent.
     */
    private final Map<UUID, Tracked> open = new ConcurrentHashMap<>();
    private final TaskService tasks;
    private final Logger logger;

    public MenuRegistry(final TaskService tasks, final Logger logger) {
        this.tasks = tasks;
        this.logger = logger;
    }

    /**
     * Opens {@code menu} for {@code viewer} on the main thread, recording {@code ownerModuleId} so
     * the menu can be closed if that module disables.
     */
    public void open(final Player viewer, final MenuHandle menu, final String ownerModuleId) {
        this.tasks.runSync(() -> {
            // The viewer may have logged out between scheduling and running.
            if (!viewer.isOnline()) {
                return;
            }
            // Opened before it is recorded: opening closes a menu already open, and that close
            // event forgets the viewer's entry, which must not be this new one.
            viewer.openInventory(menu.getInventory());
            this.open.put(viewer.getUniqueId(), new Tracked(menu, ownerModuleId));
        }).exceptionally(error -> {
            this.logger.error("Could not open menu '{}' for {}", menu.id(), viewer.getName(), error);
            return null;
        });
    }

    /**
     * The menu {@code viewer} currently has open, if it is one of ours.
     */
    public Optional<MenuHandle> menuOf(final Player viewer) {
        return Optional.ofNullable(this.open.get(viewer.getUniqueId())).map(Tracked::menu);
    }

    /**
     * Closes {@code viewer}'s menu, if they have one of ours open.
     *
     * @return {@code true} when there was a menu to close
     */
    public boolean close(final Player viewer) {
        // The entry is not removed here. The close event's handler forgets it.
        if (!this.open.containsKey(viewer.getUniqueId())) {
            return false;
        }
        viewer.closeInventory();
        return true;
    }

    /** Forgets {@code viewerId}'s entry without touching their inventory (they closed it themselves). */
    public void forget(final UUID viewerId) {
        this.open.remove(viewerId);
    }

    /**
     * Closes every menu owned by {@code ownerModuleId}.
     *
     * @return how many viewers were closed
     */
    public int closeOwnedBy(final String ownerModuleId) {
        return closeMatching(tracked -> tracked.ownerModuleId().equals(ownerModuleId));
    }

    /** Closes every tracked menu. */
    public int closeAll() {
        return closeMatching(tracked -> true);
    }

    private int closeMatching(final Predicate<Tracked> filter) {
        // Snapshot first. The closing and removal happen later in one main-thread task.
        final List<UUID> targets = new ArrayList<>();
        this.open.forEach((viewerId, tracked) -> {
            if (filter.test(tracked)) {
                targets.add(viewerId);
            }
        });
        if (targets.isEmpty()) {
            return 0;
        }
        this.tasks.runSync(() -> {
            for (final UUID viewerId : targets) {
                final Player viewer = Bukkit.getPlayer(viewerId);
                if (viewer != null) {
                    viewer.closeInventory();   // fires InventoryClose, which unregisters
                }
                // Also covers viewers who went offline and so fire no close event.
                this.open.remove(viewerId);    // and this for a viewer already gone
            }
        });
        // The count of the snapshot, returned before the scheduled task has run.
        return targets.size();
    }
}
