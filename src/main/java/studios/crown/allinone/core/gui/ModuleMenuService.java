package studios.crown.allinone.core.gui;

import java.util.Optional;

import org.bukkit.entity.Player;

import studios.crown.allinone.api.gui.MenuHandle;
import studios.crown.allinone.api.gui.MenuService;

/**
 * Menu GUI API for one module. Everything it opens is recorded against {@link #moduleId}, so
 * {@link #closeAll()} closes only this module's menus.
 */
public final class ModuleMenuService implements MenuService {

  private final MenuRegistry registry;
  private final String moduleId;

  public ModuleMenuService(MenuRegistry registry, String moduleId) {
    this.registry = registry;
    this.moduleId = moduleId;
  }

  @Override
  public void open(Player viewer, MenuHandle menu) {
    // The module id is passed with every open so closeAll can later find the menus this module
    // opened.
    registry.open(viewer, menu, moduleId);
  }

  @Override
  public Optional<MenuHandle> openMenu(Player viewer) {
    return registry.menuOf(viewer);
  }

  @Override
  public boolean close(Player viewer) {
    // No module id is passed here, so closing is not limited to menus this module opened.
    return registry.close(viewer);
  }

  @Override
  public int closeAll() {
    // Only menus recorded against this module's id are closed; other modules' menus stay open.
    return registry.closeOwnedBy(moduleId);
  }
}
