// Stand-in for the Paper API (io.papermc.paper.plugin.loader.library.LibraryLoadingException); not the real library.
package io.papermc.paper.plugin.loader.library;

public class LibraryLoadingException extends RuntimeException {
    public LibraryLoadingException(String s) {
        super(s);
    }
}
