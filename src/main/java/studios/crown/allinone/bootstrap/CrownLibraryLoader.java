/*
 * Supplies the plugin's runtime libraries to Paper's classpath builder before the plugin classes
 * load. It reads Maven coordinates from a properties resource found through the plugin's own
 * classloader. It passes every non-blank value to a resolver pointed at the Maven Central mirror,
 * then registers that resolver with the builder. Any problem reading the resource stops loading
 * with an IllegalStateException.
 */
package studios.crown.allinone.bootstrap;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

/**
 * Paper loader implementation that fetches plugin runtime libraries from Maven before enabling.
 *
 * <p>The library coordinates are read from the bundled {@code libraries.properties} resource.
 */
public class CrownLibraryLoader implements PluginLoader {

    private static final String LIBRARIES_RESOURCE = "libraries.properties";

    @Override
    public void classloader(final PluginClasspathBuilder classpathBuilder) {
        // The coordinates are read first, so a missing or empty resource fails before any resolver
        // is built.
        final Properties coordinates = readCoordinates();

        final MavenLibraryResolver resolver = new MavenLibraryResolver();
        resolver.addRepository(new RemoteRepository.Builder(
            "central",
            "default",
            MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR
        ).build());

        // Only the values matter: property keys act as labels, and the order in which the names
        // are iterated is not defined.
        for (final String key : coordinates.stringPropertyNames()) {
            final String coordinate = coordinates.getProperty(key).trim();
            // A value that is blank after trimming is skipped instead of being turned into an
            // artifact.
            if (coordinate.isEmpty()) {
                continue;
            }
            // Each value must be a coordinate that DefaultArtifact accepts, such as
            // group:artifact:version, and a malformed one throws here.
            resolver.addDependency(new Dependency(new DefaultArtifact(coordinate), null));
        }

        classpathBuilder.addLibrary(resolver);
    }

    private Properties readCoordinates() {
        try (final InputStream stream = getClass().getClassLoader().getResourceAsStream(LIBRARIES_RESOURCE)) {
            if (stream == null) {
                throw new IllegalStateException(
                    LIBRARIES_RESOURCE + " is missing from the plugin jar. The build did not produce a "
                        + "usable artifact; rebuild with ./gradlew build."
                );
            }

            final Properties properties = new Properties();
            properties.load(stream);
            if (properties.isEmpty()) {
                throw new IllegalStateException(
                    LIBRARIES_RESOURCE + " is empty; no runtime libraries would be loaded and database "
                        + "access would fail at startup."
                );
            }
            return properties;
        } catch (final IOException exception) {
            throw new IllegalStateException("Could not read " + LIBRARIES_RESOURCE, exception);
        }
    }
}
