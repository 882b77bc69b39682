package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;

/**
 * A {@code DynamicCollection} is for tracking a collection of {@code LDObject}s by some filter
 * set on the initial query (fixed name, type, etc...). The filtered collection may grow or shrink
 * before being accessed.
 */
public interface
DynamicCollection {

    public String getName();

    /**
     * The filter is fixed once, but find and count re-run it on each call, so results can change
     * between calls.
     */
    public LDObject getFilter();

    /**
     * find declares no checked exception, unlike findOne and count.
     */
    public DBCursor find();

    public DBCursor find(LDObject theQuery);

    public LDObject findOne() throws CollectionsException;

    public LDObject findOne(LDObject theQuery) throws CollectionsException;

    public void remove() throws CollectionsException;

    public void remove(LDObject theQuery) throws CollectionsException;

    public long count() throws CollectionsException;

    public long count(LDObject theQuery) throws CollectionsException;

    public void drop();
}
