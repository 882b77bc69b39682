/*
 * Lets stored queries be added along with a previous name, and the plain add passes an empty name.
 */
package com.selrobex.drasator;

public interface InternalStoredQueries extends StoredQueries {

    public void add(final StoredQuery query, String oldName) throws DrasatorException;

    @Override
    public default void add(final StoredQuery query) throws DrasatorException {
        this.add(query, "");
    };
}
