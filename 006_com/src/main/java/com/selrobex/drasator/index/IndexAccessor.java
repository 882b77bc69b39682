/*
 * Plugin accessor contract: it reports whether it is open, exposes a mapping dictionary, and its
 * close() may throw IndexException.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Closeable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

/**
 * Common interface for plugin accessors
 */
public interface IndexAccessor extends Closeable
{
    boolean isOpen();

    @Override
    void close() throws IndexException;

    MappingDictionary getMappings();
}
