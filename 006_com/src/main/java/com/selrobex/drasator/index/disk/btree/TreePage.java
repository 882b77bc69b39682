package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.io.Page;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

public interface TreePage<T> extends IndexedCollection<T> {

    public interface Factory {
        public <T> TreePage<T> create(TreePageManager<T> thePageManager, Page thePage, boolean isNew) throws IOException;
    }

    public long getID();

    public T getFirst();

    public T getLast();

    public boolean isEmpty();

    @Override
    public void persist() throws IndexException;

    public SortedDataCompressor<T> compressor();
    
    public PeekingSkippingIterator<T> iterator();

    public int getByteCount();

    public int getMaxSize();
}
