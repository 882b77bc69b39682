package com.selrobex.drasator.pack.replication.data;

import java.io.IOException;
import java.io.Serializable;

/**
 * Represents data to be stored in a zNode
 *
 */
public interface ZKData extends Serializable {

    /**
     * These bytes become the zNode's data; encoding failures surface as IOException.
     */
    byte[] toBytes() throws IOException;
}
