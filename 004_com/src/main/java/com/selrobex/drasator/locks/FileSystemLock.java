package com.selrobex.drasator.locks;

import java.nio.file.Path;

/**
 * An inter-process lock backed by a named file in one directory.
 */
public interface FileSystemLock extends InterProcessLock {

    /**
     * Return the lock name.
     */
    String lockName();

    /**
     *  Return the path of the lock file.
     */
    Path lockPath();
}
