package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.util.Comparator;

public interface TreePageManager<T> {
    public TreePage<T> getPage(long thePageID);

    public void freePage(long thePageID);

    public TreePage<T> newPage() throws IndexException;

    public PageObjectWriter<T> getObjectWriter();

    public SortedDataCompressor<T> compressor();

    public Comparator<T> comparator();
}
