package com.selrobex.collections;

import java.io.Closeable;
import java.util.Iterator;

/**
 * A cursor is an Iterator, an Iterable and a Closeable, so it should be closed when done. limit,
 * skip, sort and fields return a DBCursor, so calls chain, e.g. find().skip(20).limit(10).
 */
public interface DBCursor extends Iterator<LDObject>, Iterable<LDObject>, Closeable {

    /**
     * Limits the number of elements returned
     *
     * @param theLimit the maximum number of elements
     *
     * @return a {@link DBCursor}
     */
    public DBCursor limit(int theLimit);

    /**
     * Sets the number of elements the cursor skips before beginning
     *
     * @param theSkip the number of elements to skip
     *
     * @return a {@link DBCursor}
     */
    public DBCursor skip(int theSkip);

    /**
     * Sorts elements with a {@code LDObject}
     *
     * @param theSort the sort specification
     *
     * @return a {@link DBCursor}
     */
    public DBCursor sort(LDObject theSort);

    /**
     * Sets fields to include in the results
     *
     * @param theFields the fields to include
     *
     * @return a {@link DBCursor}
     */
    public DBCursor fields(LDObject theFields);

}
