// Stand-in host: Paper's plugin class path builder (PluginClasspathBuilder) for a plugin's loader.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.papermc.paper.plugin.bootstrap.PluginProviderContext;
import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import io.papermc.paper.plugin.loader.library.LibraryLoadingException;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the libraries a plugin loader adds; {@link #jars()} resolves them from the local Maven
 * repository (no network).
 */
public final class LibraryClasspath implements PluginClasspathBuilder {
    private final @Nullable PluginProviderContext context;
    private final List<ClassPathLibrary> libraries = new ArrayList<>();

    public LibraryClasspath(@Nullable PluginProviderContext context) {
        this.context = context;
    }

    @Override
    public PluginClasspathBuilder addLibrary(ClassPathLibrary classPathLibrary) {
        libraries.add(classPathLibrary);
        return this;
    }

    /** The jars of every added library; a missing one throws IllegalStateException naming it. */
    public List<Path> jars() {
        Set<Path> jars = new LinkedHashSet<>();
        for (ClassPathLibrary library : libraries) {
            try {
                library.register(jars::add);
            } catch (LibraryLoadingException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return List.copyOf(jars);
    }
}
