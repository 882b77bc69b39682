/*
 * Singleton wrapper whose synchronized loadLibrary delegates to System.loadLibrary, so concurrent
 * loads through the shared instance run one at a time.
 */
package com.drasator.starrocks;

import java.io.IOException;

public class NativeLibraryLoader {

    private static final NativeLibraryLoader instance = new NativeLibraryLoader();
    private static boolean initialized = false;

    public static NativeLibraryLoader getInstance() {
        return instance;
    }

    public synchronized void loadLibrary(final String libraryName) throws IOException {
        System.loadLibrary(libraryName);
    }

    private NativeLibraryLoader() {
    }
}
