package com.selrobex.drasator.index.disk.btree;

import java.io.IOException;

/**
 * <p>
 * Read and write a set of keys from disk
 * </p>
 */
public interface KeysIO<K> {

    /**
     * Read the set of keys from disk
     *
     * @return the info associated with the keys
     * @throws java.io.IOException
     */
    KeysInfo<K> read() throws IOException;

    /**
     * Write the set of keys to disk
     *
     * @param keys the keys to write
     * @throws java.io.IOException
     */
    void write(KeysInfo<K> keys) throws IOException;
}
