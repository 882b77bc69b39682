package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;

/**
 * Writes the elements of a native index into SST files that are then imported into the index in
 * bulk, bypassing its write path.
 *
 * @param <T> the elements of the index
 */
public interface SstIndexWriter<T> extends Disposable {
    /**
     * Add an element; elements are buffered and written to the current SST file when the buffer is full.
     */
    void add(T theValue);

    /**
     * Write the buffered elements to the current SST file.
     */
    void flush();

    /**
     * Finish the current SST file so that it can be imported.
     */
    void finish();

    /**
     * Import the finished SST files into the index.
     */
    void importFiles();
}
