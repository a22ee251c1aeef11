// Stand-in for the Paper API (io.papermc.paper.plugin.loader.library.LibraryStore); not the real library.
package io.papermc.paper.plugin.loader.library;

import java.nio.file.Path;

public interface LibraryStore {
    void addLibrary(Path library);
}
