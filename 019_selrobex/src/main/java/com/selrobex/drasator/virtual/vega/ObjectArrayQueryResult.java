/*
 * Adapts an iterator of Object[] rows into a row cursor: next() advances to the following row and
 * counts it, the typed getters read that current row by 1-based column, and close() closes the
 * iterator. A getter is usable only after next() has returned true.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.virtual.RelResult;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Reads from a {@link CloseableIterator} of tuples as {@code Object[]} instances and treats them as a {@link RelResult}.
 */
public class ObjectArrayQueryResult implements RelResult {
    private final CloseableIterator<Object[]> mIterator;
    private Object[] mCurrent;
    /**
     * Counts rows taken by next(), so getRow() is 0 before the first row and 1 while on it.
     */
    private int rowNum = 0;
    public static final int MAX_RESULTS = Integer.MAX_VALUE;

    public ObjectArrayQueryResult(CloseableIterator<Object[]> iterator) {
        mIterator = iterator;
    }

    /**
     *
     * @return whether there are more rows to process
     */
    public boolean hasNext() {
        // virtualization of maxResults
        if (rowNum >= MAX_RESULTS) return false;
        return mIterator.hasNext();
    }

    /**
     *
     * @return false if there are no more rows
     */
    public boolean next() {
        if (!hasNext()) {
            return false;
        }

        if (mIterator.hasNext()) {
            mCurrent = mIterator.next();
            rowNum++;
            return true;
        }

        return false;
    }

    public void close() throws Exception {
        mIterator.close();
    }

    protected Object getField(int col) {
        assert (col - 1) < mCurrent.length;
        // Columns are 1-based, so column 1 reads mCurrent[0].
        return mCurrent[col - 1];
    }

    public String getString(int col) {
        Object o = getField(col);
        return o == null ? null : o.toString();
    }

    public Boolean getBoolean(int col) {
        Object o = getField(col);
        // Boolean.valueOf gives true only for text equal to "true" ignoring case; any other text
        // gives false.
        return o == null ? null : Boolean.valueOf(o.toString());
    }

    public Timestamp getTimestamp(int col) {
        Object o = getField(col);
        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f] form and throws
        // IllegalArgumentException for other text.
        return o == null ? null : Timestamp.valueOf(o.toString());
    }

    public Date getDate(int col) {
        Object o = getField(col);
        // Date.valueOf needs the yyyy-[m]m-[d]d form and throws IllegalArgumentException
        // otherwise.
        return o == null ? null : Date.valueOf(o.toString());
    }

    @Override
    public int getRow() {
        return this.rowNum;
    }
}
