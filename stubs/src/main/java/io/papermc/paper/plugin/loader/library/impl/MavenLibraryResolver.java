// Stand-in for the Paper API (io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver); not the real library.
package io.papermc.paper.plugin.loader.library.impl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import io.papermc.paper.plugin.loader.library.LibraryLoadingException;
import io.papermc.paper.plugin.loader.library.LibraryStore;

import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

/**
 * Collects dependencies and repositories like the real resolver. The stand-in never touches the
 * network: each dependency's own jar is looked up in the local Maven repository
 * ({@code ~/.m2/repository}, or the system property {@code standin.m2}); transitive dependencies
 * are not followed.
 */
public class MavenLibraryResolver implements ClassPathLibrary {

    public static final String MAVEN_CENTRAL_DEFAULT_MIRROR = defaultMirror();

    private final List<Dependency> dependencies = new ArrayList<>();
    private final List<RemoteRepository> repositories = new ArrayList<>();

    public MavenLibraryResolver() {
    }

    private static String defaultMirror() {
        String configured = System.getenv("PAPER_DEFAULT_CENTRAL_REPOSITORY");
        return configured != null && !configured.isBlank()
                ? configured
                : "https://maven-central.storage-download.googleapis.com/maven2";
    }

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }

    public void addRepository(RemoteRepository remoteRepository) {
        repositories.add(remoteRepository);
    }

    @Override
    public void register(LibraryStore store) throws LibraryLoadingException {
        Path local = localRepository();
        for (Dependency dependency : dependencies) {
            Artifact artifact = dependency.getArtifact();
            Path jar = local.resolve(artifact.getGroupId().replace('.', '/'))
                    .resolve(artifact.getArtifactId())
                    .resolve(artifact.getBaseVersion())
                    .resolve(artifact.getArtifactId() + "-" + artifact.getVersion()
                            + (artifact.getClassifier().isEmpty() ? "" : "-" + artifact.getClassifier())
                            + "." + artifact.getExtension());
            if (!Files.isRegularFile(jar)) {
                throw new LibraryLoadingException("Library " + artifact + " is not in the local Maven repository (" + jar
                        + "); the stand-in does not download libraries");
            }
            store.addLibrary(jar);
        }
    }

    /** The local Maven repository the stand-in reads libraries from. */
    public static Path localRepository() {
        String configured = System.getProperty("standin.m2");
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured);
        }
        return Path.of(System.getProperty("user.home"), ".m2", "repository");
    }
}
