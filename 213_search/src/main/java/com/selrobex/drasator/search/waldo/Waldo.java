package com.selrobex.drasator.search.waldo;

import org.apache.lucene.util.Version;

/**
 * <p> Core utilities for Waldo search.  </p>
 *
 */
public final class Waldo {

    /**
     * Private constructor
     */
    private Waldo() {
        // Blocks instantiation, including through reflection.
        throw new AssertionError();
    }

    /**
     * The Lucene version to use
     */
    public static final Version LUCENE_VERSION = Version.LUCENE_40;

    /**
     *  The version of the Waldo index format.
     */
    public static final int WALDO_INDEX_VERSION = 1;

}
