/*
 * A view over the database defined by a filter LDObject; it holds no data of its own. Every
 * selector passed to find, findOne, count or remove is merged into the view filter with
 * Utilities.mergeProperties. Queries run through DrasatorDBCursor or directly on the owning
 * DrasatorDB's connection. drop() only marks the view invalid; after it those operations throw
 * IllegalStateException, while getName and getFilter keep working.
 */
package com.selrobex.collections.drasator;

import com.selrobex.collections.DBConnection;
import com.selrobex.collections.DBCursor;
import com.selrobex.collections.DynamicCollection;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.SPARQLBuilder;
import com.selrobex.collections.Utilities;
import com.selrobex.collections.exceptions.CollectionsException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.openrdf.model.IRI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for a DynamicCollection in Drasator
 */
public final class DrasatorDynamicCollection implements DynamicCollection {

    /**
     * Logging object.
     */
    static Logger mLog = LoggerFactory.getLogger(DrasatorDynamicCollection.class);

    /**
     * LDObject that represents the Dynamic Collections's filter.
     */
    private final LDObject mViewFilter;

    /**
     * Name of the collection
     */
    private final String mName;

    /**
     * Object representing the db to which this collection belongs to.
     */
    private final DrasatorDB mDBref;

    /**
     * Flag that tells us if the collection is still valid; cleared by drop().
     */
    protected boolean isValid;

    /**
     * Message to tell that the DynamicCollection is no longer valid
     */
    protected final String NOT_VALID_MSG = "Collection no longer valid.";

    /**
     * Constructor
     *
     * @param theQuery
     */
    protected DrasatorDynamicCollection(final LDObject theQuery, final String theName, final DrasatorDB theDB) {

        // The name may be null; DrasatorDB.getDynamicCollection passes none.
        this.mName = theName;
        this.mDBref = theDB;
        this.mViewFilter = theQuery;
        // Starts valid; only drop() clears the flag and nothing sets it back.
        this.isValid = true;
    }

    @Override
    public String getName() {
        return this.mName;
    }

    @Override
    public LDObject getFilter() {
        return this.mViewFilter;
    }

    @Override
    public DBCursor find(LDObject theSelector) {

        // A dropped view fails here, before any cursor is created.
        Preconditions.checkState(this.isValid, new IllegalStateException(NOT_VALID_MSG));
        return new DrasatorDBCursor(filterFor(theSelector), this.mDBref);
    }

    private LDObject filterFor(final LDObject theSelector) {
        // A null selector uses the view filter alone; otherwise the selector's properties are
        // merged into it.
        return theSelector == null ? this.mViewFilter : Utilities.mergeProperties(this.mViewFilter, theSelector);
    }

    @Override
    public DBCursor find() {
        return find(null);
    }

    @Override
    public LDObject findOne(final LDObject theQuery) throws CollectionsException {

        Preconditions.checkState(this.isValid, new IllegalStateException(NOT_VALID_MSG));

        // find repeats the validity check and merges the selector into the view filter.
        DBCursor aCursor = find(theQuery);

        try {
            // The inner finally closes the cursor on every path, and the outer catch wraps any
            // failure, including unchecked ones from the cursor, in a CollectionsException.
            try {
                if (aCursor.hasNext()) {
                    return aCursor.next();

                } else {
                    return null;
                }
            } finally {
                if (aCursor != null) {
                    aCursor.close();
                    aCursor = null;
                }
            }

        } catch (Throwable t) {
            mLog.error("Error while retrieving object.", t);
            throw new CollectionsException(t);
        }
    }

    @Override
    public LDObject findOne() throws CollectionsException {

        return findOne(null);
    }

    @Override
    public long count(final LDObject theSelector) throws CollectionsException {
        Preconditions.checkState(this.isValid, new IllegalStateException(NOT_VALID_MSG));

        DBConnection aConn = this.mDBref.getConnection();
        long aCount = 0;
        String aSPARQLQuery = null;
        DrasatorCursor<TupleQueryResult, BindingSet> aCursor = null;
        LDObject aLDQuery = filterFor(theSelector);

        try {

            // Only the merged filter goes into this query, without graphs, limit or offset, and
            // the count is the number of rows read one by one.
            aSPARQLQuery = SPARQLBuilder.createInstance().addFilter(aLDQuery).renderQuery();
            aCursor = aConn.executeTupleQuery(aSPARQLQuery);

            while (aCursor.hasNext()) {
                aCursor.next();
                aCount++;
            }
        } catch (CollectionsException e) {
            mLog.error("Error while retrieving count.", e);
            throw e;
        } finally {
            if (aCursor != null) {
                aCursor.close();
                aCursor = null;
            }
        }
        return aCount;
    }

    @Override
    public long count() throws CollectionsException {
        return count(null);
    }

    @Override
    public void drop() {

        // Only marks this view unusable; no data in the database is removed.
        this.isValid = false;
    }

    @Override
    public void remove() throws CollectionsException {
        // With no selector, every subject matching the view filter is removed.
        remove(null);
    }

    @Override
    public void remove(final LDObject theSelector) throws CollectionsException {
        Preconditions.checkState(this.isValid, new IllegalStateException(NOT_VALID_MSG));
        DBCursor aCursor = null;
        List<IRI> allSubjects = Lists.newArrayList();

        try {
            try {
                // A selector that carries an id removes that subject directly, without running the
                // filter query.
                if (theSelector != null && theSelector.hasId()) {
                    allSubjects.add(theSelector.getId());
                } else {

                    aCursor = find(theSelector);

                    while (aCursor.hasNext()) {
                        LDObject anObj = aCursor.next();
                        allSubjects.add(anObj.getId());
                    }
                }

            } finally {
                if (aCursor != null) {

                    try {
                        // An IOException on close is ignored so that the removal still goes ahead.
                        aCursor.close();
                    } catch (IOException ique) {
                        // closing failures are ignored
                    }
                    aCursor = null;
                }
            }
            // All subjects are collected and the cursor is closed before the removal; the list is
            // empty when nothing matched.
            this.mDBref.getConnection().removeSubjects(allSubjects);
        } catch (CollectionsException e) {
            mLog.error("Error in while removing object.", e);
            throw e;
        }
    }
}
