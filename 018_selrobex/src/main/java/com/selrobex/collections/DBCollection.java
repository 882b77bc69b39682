package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;

public interface DBCollection {

    /**
     * Get the name of this {@link DBCollection}
     *
     * @return name, possibly prefixed with a namespace
     */
    public String getName();

    /**
     * Insert one or more {@link LDObject}s
     *
     * @param theObjects variable length {@link LDObject}s
     */
    public void insert(LDObject... theObjects) throws CollectionsException;

    /**
     * Update or insert one or more {@link LDObject}s
     *
     * @param theObjects variable length {@link LDObject}s
     */
    public void upsert(LDObject... theObjects) throws CollectionsException;

    /**
     * Update one or more documents according to a query
     *
     * @param theQuery  a {@link LDObject} to query with
     * @param theUpdate a {@link LDObject} which will be used to update the matched document(s)
     */
    public void update(LDObject theQuery, LDObject theUpdate) throws CollectionsException;

    /**
     * Update or insert one or more {@link LDObject}s. This is the same as {@link DBCollection#upsert(LDObject...)}
     *
     * @param theObjects variable length {@link LDObject}s
     */
    public void update(LDObject... theObjects) throws CollectionsException;

    /**
     * Allows user to save a pojo that they have maintained to the DB. Will overwrite existing
     * document with the same _id that was pulled out into a POJO.
     *
     * @param theObject a {@link LDObject} with the _id property that will be saved
     */
    public void save(LDObject theObject) throws CollectionsException;

    /**
     * Remove every triple associated with the graph name of this {@link DBCollection}
     *
     */
    public void remove() throws CollectionsException;

    /**
     * Remove all documents matching the given query
     *
     * @param theQuery {@link LDObject} matching documents to be deleted
     */
    public void remove(LDObject theQuery) throws CollectionsException;

    /**
     * Find all records in this {@link DBCollection}
     *
     * @return a {@link DBCursor} that returns matching {@link LDObject}s
     */
    public DBCursor find() throws CollectionsException;

    /**
     * Find all records matching the query
     *
     * @param theQuery a JSON-LD {@link LDObject} to query by
     *
     * @return a {@link DBCursor} over the results
     */
    public DBCursor find(LDObject theQuery) throws CollectionsException;

    /**
     * This takes the same query form as find(LDObject), and theFields selects the properties to
     * return, as DBCursor.fields does.
     */
    public DBCursor find(LDObject theQuery, LDObject theFields) throws CollectionsException;

    /**
     * The findOne variants mirror the find overloads but return a single LDObject instead of a
     * cursor.
     */
    public LDObject findOne() throws CollectionsException;

    public LDObject findOne(LDObject theQuery) throws CollectionsException;

    public LDObject findOne(LDObject theQuery, LDObject theFields) throws CollectionsException;

    /**
     * Counts are long values. count(theQuery) counts only the matching documents.
     */
    public long count() throws CollectionsException;

    public long count(LDObject theQuery) throws CollectionsException;

    /**
     * Besides remove(), which clears the triples in this collection's graph, there is drop as a
     * separate operation.
     */
    public void drop() throws CollectionsException;
}
