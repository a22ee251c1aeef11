// Stand-in for the Paper API (io.papermc.paper.plugin.loader.library.ClassPathLibrary); not the real library.
package io.papermc.paper.plugin.loader.library;

public interface ClassPathLibrary {
    void register(LibraryStore store) throws LibraryLoadingException;
}
