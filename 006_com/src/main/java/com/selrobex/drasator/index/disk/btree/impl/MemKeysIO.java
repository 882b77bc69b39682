/*
 * Holds the keys info in memory only: write keeps the last value given and read returns it, or
 * null if nothing was written yet.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.KeysInfo;

import java.io.IOException;

public class MemKeysIO<K> implements KeysIO<K> {
    private KeysInfo<K> mKeyInfo;

    @Override
    public KeysInfo<K> read() throws IOException {
        return mKeyInfo;
    }

    @Override
    public void write(KeysInfo<K> theKeysInfo) throws IOException {
        mKeyInfo = theKeysInfo;
    }
}
