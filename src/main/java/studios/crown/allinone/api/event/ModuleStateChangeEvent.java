/*
 * Reports that a module moved from one ModuleState to another, giving the descriptor and both the
 * old and the new state. Listeners can only observe it, as there is no cancel flag. Its accessors
 * use the bare field names rather than get prefixes.
 */
package studios.crown.allinone.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.module.ModuleState;

public class ModuleStateChangeEvent extends Event {

  /**
   * One per class, returned by both the instance accessor and the static accessor.
   */
  private static final HandlerList HANDLERS = new HandlerList();

  private final ModuleDescriptor descriptor;
  private final ModuleState previousState;
  private final ModuleState newState;

  public ModuleStateChangeEvent(
      ModuleDescriptor descriptor,
      ModuleState previousState,
      ModuleState newState
  ) {
    this.descriptor = descriptor;
    this.previousState = previousState;
    this.newState = newState;
  }

  public ModuleDescriptor descriptor() {
    return descriptor;
  }

  public ModuleState previousState() {
    return previousState;
  }

  public ModuleState newState() {
    return newState;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
