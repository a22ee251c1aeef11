// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents); not the real library.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

import standin.StandinLifecycle;

public final class LifecycleEvents {
    private LifecycleEvents() {
    }

    /** Fired after a plugin enables and again on every command reload; each firing rebuilds the tree. */
    public static final LifecycleEventType.Prioritizable<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>> COMMANDS =
            StandinLifecycle.prioritizedType("commands");
}
