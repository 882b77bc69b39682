/*
 * Defines a size cap for an index, read through the "index.limit" info property; UNLIMITED returns
 * Long.MAX_VALUE, so no long size can exceed it.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;

public interface IndexLimit {

    InfoProperty<IndexLimit> KEY = (InfoProperty) MetaProperty.info("index.limit", IndexLimit.class).build();

    IndexLimit UNLIMITED = new IndexLimit() {
        @Override
        public long getSizeLimit() {
            return Long.MAX_VALUE;
        }
    };

    long getSizeLimit();

}
