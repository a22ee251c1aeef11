/*
 * Opens the admin panel menu and carries out its clicks. The menu is built from suppliers of title
 * and layout and is handed the module list, the storage pool snapshot and a cache summary, which
 * it reads itself. Toggle and reload each check their own permission, then chain two confirmation
 * menus; only the second confirmation runs the action, and cancelling either reopens the panel.
 * Once run, the action writes an audit entry when an AuditService is registered, messages the
 * player and reopens the panel so it shows the new state.
 */
package studios.crown.allinone.module.admin.gui;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.cache.CacheStats;
import studios.crown.allinone.api.gui.MenuService;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.service.ServiceRegistry;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.core.cache.CacheRegistry;
import studios.crown.allinone.core.gui.ConfirmationMenu;
import studios.crown.allinone.core.gui.ItemBuilder;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.core.module.ModuleManager;
import studios.crown.allinone.core.module.RegisteredModule;

/**
 * Opens the admin panel and carries out what it shows.
 *
 * Toggling a module and reloading both ask for confirmation twice, and are
 * recorded with the audit service when one is registered.
 */
public final class AdminPanel implements AdminPanelMenu.Actions {

    /**
     * Four rows of nine characters; r, s and k match the reload, storage and cache slot characters
     * in AdminPanelMenu.
     */
    private static final List<String> DEFAULT_LAYOUT = List.of(
            "###r#s#k#",
            "#.......#",
            "#.......#",
            "##<#x#>##");

    private final ModuleManager modules;
    private final StorageProvider storage;
    private final CacheRegistry caches;
    private final MessageService messages;
    private final MenuService menus;
    private final ServiceRegistry services;
    private final Runnable reload;
    /**
     * Layout and title are suppliers read on every open, so whatever they return is picked up the
     * next time the panel opens.
     */
    private final Supplier<LayoutParser.Layout> layout;
    private final Supplier<String> title;

    public AdminPanel(ModuleManager modules, StorageProvider storage, CacheRegistry caches,
                      MessageService messages, MenuService menus, ServiceRegistry services,
                      Runnable reload, Supplier<LayoutParser.Layout> layout, Supplier<String> title) {
        this.modules = modules;
        this.storage = storage;
        this.caches = caches;
        this.messages = messages;
        this.menus = menus;
        this.services = services;
        this.reload = reload;
        this.layout = layout;
        this.title = title;
    }

    /**
     * List.of makes the returned list unmodifiable, so callers cannot alter the shared default.
     */
    public static List<String> defaultLayout() {
        return DEFAULT_LAYOUT;
    }

    /**
     * Each call builds a new menu. modules::all, storage::poolSnapshot and cacheSummary are passed
     * as method references, so the menu fetches current values itself instead of getting values
     * captured here.
     */
    public void open(Player player) {
        menus.open(player, new AdminPanelMenu(messages.parse(title.get()), layout.get(),
                MenuStyle.standard(messages), messages, modules::all, storage::poolSnapshot,
                this::cacheSummary, this));
    }

    private Component cacheSummary() {
        int entries = 0;
        long hits = 0;
        long misses = 0;
        for (CacheStats stats : caches.allStats()) {
            entries += stats.size();
            hits += stats.hits();
            misses += stats.misses();
        }
        // With no hits or misses counted, the rate shows 100 rather than dividing by zero. For
        // example, 30 hits and 10 misses give 30 * 100.0 / 40 = 75.0, shown with one decimal.
        double hitRate = hits + misses == 0 ? 100.0 : hits * 100.0 / (hits + misses);
        return messages.component("admin.panel.caches-lore",
                Placeholders.number("caches", caches.allStats().size()),
                Placeholders.number("entries", entries),
                Placeholders.number("hit_rate", hitRate, 1));
    }

    /**
     * Auditing is optional: when the registry has no AuditService, nothing is recorded and the
     * caller carries on.
     */
    private void audit(Player actor, String action, String target, String details) {
        services.get(AuditService.class).ifPresent(
                audit -> audit.record(actor, action, target, details));
    }

    // ---------------------------------------------------------- Actions

    @Override
    public void toggle(Player actor, RegisteredModule module, boolean enable) {
        if (!actor.hasPermission("crownstudios.admin.modules")) {
            messages.send(actor, "common.no-permission");
            return;
        }
        if ("admin".equals(module.id()) && !enable) {
            // The admin module cannot be disabled from its own panel.
            messages.send(actor, "admin.panel.cannot-disable-self");
            return;
        }
        // The confirmation prompt and the subject's colour both follow the requested direction:
        // lime for enable, red for disable.
        String verbKey = enable ? "admin.panel.confirm-enable" : "admin.panel.confirm-disable";
        ItemStack subject = ItemBuilder.of(enable ? Material.LIME_CONCRETE : Material.RED_CONCRETE)
                .name(messages.component("admin.panel.module",
                        Placeholders.text("name", module.descriptor().displayName())))
                .hideDetails()
                .build();
        confirmTwice(actor,
                messages.component("admin.panel.confirm-title"),
                messages.component(verbKey, Placeholders.text("id", module.id())),
                messages.component("admin.panel.confirm-again", Placeholders.text("id", module.id())),
                subject,
                () -> {
                    // The manager returns an Optional problem text, empty on success, which
                    // becomes the audit detail, or "ok" when there is no problem.
                    Optional<String> problem = enable ? modules.enable(module.id()) : modules.disable(module.id());
                    audit(actor, enable ? "MODULE_ENABLE" : "MODULE_DISABLE", module.id(),
                            problem.orElse("ok"));
                    if (problem.isPresent()) {
                        messages.send(actor, "admin.modules.failed", Placeholders.text("id", module.id()),
                                Placeholders.text("reason", problem.get()));
                    } else {
                        messages.send(actor, enable ? "admin.modules.enabled" : "admin.modules.disabled",
                                Placeholders.text("id", module.id()));
                        // The caveat is sent only after a successful change, never after a
                        // failure.
                        messages.send(actor, "admin.modules.command-caveat");
                    }
                    // Reopened whatever the outcome, so the panel redraws module states after the
                    // change.
                    open(actor);
                });
    }

    @Override
    public void reload(Player actor) {
        // Reload uses its own permission node, apart from the one that guards module toggling.
        if (!actor.hasPermission("crownstudios.admin.reload")) {
            messages.send(actor, "common.no-permission");
            return;
        }
        ItemStack subject = ItemBuilder.of(Material.COMPARATOR)
                .name(messages.component("admin.panel.reload"))
                .hideDetails()
                .build();
        confirmTwice(actor,
                messages.component("admin.panel.confirm-title"),
                messages.component("admin.panel.confirm-reload"),
                messages.component("admin.panel.confirm-reload-again"),
                subject,
                () -> {
                    // The audit entry is written before reload.run(), so it is recorded even if
                    // the reload throws.
                    audit(actor, "PLUGIN_RELOAD", "config", "panel");
                    reload.run();
                    open(actor);
                });
    }

    /**
     * The first menu's confirm callback opens a second ConfirmationMenu with the second prompt,
     * and only that menu's confirm runs action. Cancelling either menu reopens the panel. Title,
     * subject item and style object are shared by both menus.
     */
    private void confirmTwice(Player actor, Component title,
                              Component first,
                              Component second,
                              ItemStack subject, Runnable action) {
        MenuStyle style = MenuStyle.standard(messages);
        menus.open(actor, new ConfirmationMenu(title, first, subject, messages, style,
                () -> menus.open(actor, new ConfirmationMenu(title, second, subject, messages, style,
                        action, () -> open(actor))),
                () -> open(actor)));
    }
}
