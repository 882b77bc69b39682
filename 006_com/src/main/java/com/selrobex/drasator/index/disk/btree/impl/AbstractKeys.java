package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysIO;

import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractKeys<K> implements Keys<K> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractKeys.class);

    protected final Comparator<K> mComparator;

    protected final KeysIO<K> mKeysIO;

    protected long mTotalSize;

    public AbstractKeys(KeysIO<K> theKeysIO, Comparator<K> theComparator) throws IOException {
        mComparator = theComparator;
        mKeysIO = theKeysIO;
    }

    protected AbstractKeys(AbstractKeys<K> theKeys) {
        mComparator = theKeys.mComparator;
        mKeysIO = theKeys.mKeysIO;
        mTotalSize = theKeys.mTotalSize;
    }

    @Override
    public long getTotalSize() {
        return mTotalSize;
    }

    @Override
    public void updateTotalSize(long theAmount) {
        mTotalSize += theAmount;
    }

    @Override
    public void clear() {
        mTotalSize = 0L;
    }

    public String debugString() {
        StringBuilder sb = new StringBuilder();
        long pageID;

        for (KeysCursor<K> aCursor : this) {
            pageID = aCursor.page;

            sb.append(aCursor.key).append("->").append(pageID);
            sb.append(",");
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return debugString();
    }
}
