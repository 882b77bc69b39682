package com.selrobex.drasator.index;

import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;

/**
 * <p>
 * The restrictions on this index
 * </p>
 *
 * @see IndexModule
 */
public interface IndexLimit {

    /**
     * Built as a temporary info property; holds the IndexLimit in force.
     */
    InfoProperty<IndexLimit> KEY = MetaProperty.info("index.limit", IndexLimit.class)
                                                                           .temporary()
                                                                           .build();

    /**
     * Unlimited index
     */
    IndexLimit UNLIMITED = new IndexLimit() {
        @Override
        public long getSizeLimit() {
            // No triple count can exceed Long.MAX_VALUE, so a size check against this limit always
            // passes.
            return Long.MAX_VALUE;
        }
    };

    /**
     * The maximum number of triples that this index can contain
     */
    long getSizeLimit();

}
