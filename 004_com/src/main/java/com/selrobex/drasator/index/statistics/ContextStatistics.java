package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.IndexReader;

public interface ContextStatistics extends Persistable {


    /**
     * Get the size of the given context
     */
    long getContextSize(IndexReader theReader, long theContext);

    /**
     * Get the number of contexts. If zero is returned, then there are no named contexts
     */
    long size();

    /**
     * In the case where there is only a single named context, return the id of that named context.
     */
    long getSingleContext();

    /**
     * Returns how many bytes this structure requires in memory.
     */
    default int sizeInBytes() {
        // Implementations that do not override this report zero bytes of memory.
        return 0;
    }
}
