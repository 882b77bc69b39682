package com.selrobex.drasator.query;

/**
 * {@link GraphAliases} loaded from the database when first needed, and again after {@link #invalidate()}.
 */
public interface LazyGraphAliases extends GraphAliases {

    /**
     * Marks the loaded aliases as out of date, so that the next use loads them again; edits not stored are lost.
     */
    void invalidate();

    /**
     * Loads the aliases from the database unless they are loaded already.
     */
    void initialize();

    /**
     * Undoes the edits made since the aliases were last loaded.
     */
    void reset();
}
