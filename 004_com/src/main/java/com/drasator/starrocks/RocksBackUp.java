/*
 * Declares native entry points that back up or restore a database handle under a path and name.
 */
package com.drasator.starrocks;

/**
 * Static backup of a database
 */
public final class RocksBackUp {

    public static native void backUp(final long dbHandle, final String path, final String name);

    public static native void restore(final long dbHandle, final String path, final String name);
}
