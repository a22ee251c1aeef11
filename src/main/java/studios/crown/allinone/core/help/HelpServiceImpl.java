/*
 * Builds help for the running modules fresh on every query; nothing is cached. modules() and
 * module() read the current list from the runningModules supplier and pass each descriptor to
 * build, which merges three sources: usages walked from each registered command tree, the text the
 * module declared through HelpRegistry, and permission nodes from the plugin metadata chosen by
 * prefix. Declared descriptions attach only when their key equals a derived usage exactly, which
 * HelpRegistry.normalise supports by forcing one leading slash and single spaces.
 */
package studios.crown.allinone.core.help;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;

import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.help.HelpService;
import studios.crown.allinone.api.help.ModuleHelp;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.core.command.CommandRegistrarImpl;

/**
 * Assembles {@link ModuleHelp} from the commands modules registered, what they declared through
 * {@link HelpRegistry}, and the permissions in the plugin's metadata.
 *
 * <p>Usages derived from the command trees come first; declared usages the trees did not produce are
 * listed after them.
 */
public final class HelpServiceImpl implements HelpService {

  private final HelpRegistry registry;
  private final CommandRegistrarImpl commands;
  private final Plugin plugin;
  /**
   * Read on every call, so help always reflects the modules running at that moment.
   */
  private final Supplier<List<ModuleDescriptor>> runningModules;

  public HelpServiceImpl(
      HelpRegistry registry,
      CommandRegistrarImpl commands,
      Plugin plugin,
      Supplier<List<ModuleDescriptor>> runningModules) {
    this.registry = registry;
    this.commands = commands;
    this.plugin = plugin;
    this.runningModules = runningModules;
  }

  @Override
  public List<ModuleHelp> modules() {
    return runningModules.get().stream().map(this::build).toList();
  }

  @Override
  public Optional<ModuleHelp> module(String moduleId) {
    // Only the argument is lower-cased before an exact equals, so "Chat" finds a module whose id
    // is "chat"; the first match wins.
    String wanted = moduleId.toLowerCase(Locale.ROOT);
    return runningModules.get().stream().filter(descriptor -> descriptor.id().equals(wanted)).findFirst().map(this::build);
  }

  private ModuleHelp build(ModuleDescriptor descriptor) {
    HelpRegistry.Declared declared = registry.declared(descriptor.id());

    // Derived usages are the spine; the module's own text fills in their descriptions.
    Map<String, String> usages = new LinkedHashMap<>();
    for (CommandSpec spec : commands.declarationsOf(descriptor.id())) {
      List<String> derived;
      try {
        // A tree that throws while building yields just the bare "/name" line instead of failing
        // the whole module's help.
        derived = UsageWalker.usages(spec.tree().get().build());
      } catch (RuntimeException e) {
        // Fall back to the bare command name.
        derived = List.of("/" + spec.name());
      }
      for (String usage : derived) {
        String description = declared.usages().get(usage);
        // Only the bare command line falls back to the spec's own description; "/warp <name>" with
        // nothing declared gets an empty string.
        if (description == null && usage.equals("/" + spec.name())) {
          description = spec.description();
        }
        // Uses put, so when two specs derive the same usage the later spec's description replaces
        // the earlier one while the key keeps its first position.
        usages.put(usage, description == null ? "" : description);
      }
      for (String alias : spec.aliases()) {
        // putIfAbsent leaves an existing usage with the same text untouched; otherwise the alias
        // gets a line such as "Same as /warp.".
        usages.putIfAbsent("/" + alias, aliasDescription(spec.name()));
      }
    }
    // Declared usages the command trees did not produce are listed too.
    for (Map.Entry<String, String> entry : declared.usages().entrySet()) {
      // Existing keys keep their position and text, so only usages absent from every tree are
      // appended after the derived ones.
      usages.putIfAbsent(entry.getKey(), entry.getValue());
    }

    List<String> prefixes = new ArrayList<>(declared.prefixes());
    // The default prefix is always searched, e.g. "crownstudios.chat." for id "chat"; its trailing
    // dot keeps nodes under "crownstudios.chatlog." out.
    prefixes.add("crownstudios." + descriptor.id() + ".");

    List<ModuleHelp.PermissionHelp> permissions = new ArrayList<>();
    for (Permission permission : plugin.getPluginMeta().getPermissions()) {
      String node = permission.getName();
      if (prefixes.stream().anyMatch(node::startsWith)) {
        permissions.add(
            new ModuleHelp.PermissionHelp(
                node,
                permission.getDescription() == null ? "" : permission.getDescription(),
                permission.getDefault().toString().toLowerCase(Locale.ROOT)));
      }
    }

    // With no declared summary, the display name doubles as the summary.
    return new ModuleHelp(
        descriptor.id(),
        descriptor.displayName(),
        declared.summary().orElse(descriptor.displayName()),
        usages.entrySet().stream()
            .map(entry -> new ModuleHelp.CommandHelp(entry.getKey(), entry.getValue()))
            .toList(),
        permissions);
  }

  private static String aliasDescription(String command) {
    return "Same as /" + command + ".";
  }
}
