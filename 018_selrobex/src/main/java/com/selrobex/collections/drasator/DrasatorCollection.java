/*
 * Backs a named collection with statements in a Drasator store, reached through the DrasatorDB
 * connection. Membership is recorded as a tag:drasator:collections:belongsTo property pointing at
 * the collection's IRI: inserts add it to each object, and find, count and drop add it to or
 * filter on it so that they see only members. Inserts and updates each send their statements to
 * the connection in one batch, and the inherited mInserted and mUpdated sets stop the same id from
 * being written twice through one instance. drop() clears isValid, after which methods that check
 * it throw IllegalStateException.
 */
package com.selrobex.collections.drasator;

import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBConnection;
import com.selrobex.collections.DBCursor;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.SPARQLBuilder;
import com.selrobex.collections.Utilities;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.AbstractCollection;
import com.selrobex.jsonld.types.JsonIRI;
import com.selrobex.drasator.Contexts;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.model.Statement;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DrasatorCollection
        extends AbstractCollection
        implements DBCollection {

    static Logger mLog = LoggerFactory.getLogger(DrasatorCollection.class);
    /**
     * IRI of the collection node; when null, no belongsTo property is added or filtered on, so
     * operations are not confined to members.
     */
    private final JsonIRI mRdfId;
    private DrasatorDB mDBref;

    private DrasatorCollection(JsonIRI theId, String theName, DrasatorDB theDB) {
        super(theName);
        mDBref = theDB;
        mRdfId = theId;
    }

    @Override
    protected void doInsert(Map<String, Boolean> theOptions, LDObject... theLDObjects) throws CollectionsException {
        Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
        Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));

        List<Statement> allStatements = Lists.newArrayList();
        List<Object> aPending = Lists.newArrayList();
        boolean aWritten = false;
        try {
            for (LDObject aLO : theLDObjects) {
                // An id is assigned before the duplicate check. A context map with an empty-string
                // key supplies the default namespace for a generated id; otherwise ensureId is
                // used.
                if (aLO.getContextMap() != null && aLO.getContextMap().containsKey("")) {
                    String aDefaultNs = aLO.getContextMap().get("").toString();
                    aLO.setId(Utilities.ensureIdWithNamespace(aLO, aDefaultNs));
                } else {
                    aLO.setId(Utilities.ensureId(aLO));
                }
                // Skips any id already inserted through this instance or already present as a
                // subject in the store. Such objects are silently left out, not updated.
                if (! mInserted.contains(aLO.getId()) && !mDBref.getConnection().existsSubject(aLO.getId())) {
                    mInserted.add(aLO.getId());
                    // Ids reserved in this call are tracked separately so that they can be rolled
                    // back if the batch write fails.
                    aPending.add(aLO.getId());
                    if (mRdfId != null) {
                        aLO.setProperty(
                                "tag:drasator:collections:belongsTo",
                                mDBref.getLDObjectBuilder().newLDObject().withId(mRdfId).create()
                        );
                    }
                    // Statements are only collected here; nothing reaches the store until the
                    // single insertProperties call after the loop.
                    allStatements.addAll(getStatementsFrom(aLO, true));
                }
            }
            mDBref.getConnection().insertProperties(allStatements);
            aWritten = true;
        } catch (CollectionsException e) {
            mLog.error("Error in insert call.", e);
            throw e;
        } finally {
            // If anything threw before the batch was written, this call's ids are removed from
            // mInserted, so a retry is not skipped as a duplicate.
            if (!aWritten) {
                mInserted.removeAll(aPending);
            }
        }
    }

    @Override
    protected void doUpdate(LDObject... theLDObjects) throws CollectionsException {
        Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));

        List<Statement> allStatements = Lists.newArrayList();
        try {
            for (LDObject aLO : theLDObjects) {
                if (aLO.getContextMap() != null && aLO.getContextMap().containsKey("")) {
                    String aDefaultNs = aLO.getContextMap().get("").toString();
                    aLO.setId(Utilities.ensureIdWithNamespace(aLO, aDefaultNs));
                } else {
                    aLO.setId(Utilities.ensureId(aLO));
                }
                // mUpdated keeps an id from being updated twice through this instance; a repeated
                // id contributes no statements.
                if (! mUpdated.contains(aLO.getId())) {
                    mUpdated.add(aLO.getId());

                    allStatements.addAll(getStatementsFrom(aLO, false));
                }
            }
            // Runs even when the list is empty, for example when every object was already updated
            // earlier.
            mDBref.getConnection().updateProperties(allStatements);
        } catch (CollectionsException e) {
            mLog.error("Error in update call.", e);
            throw e;
        }
    }

    @Override
    public void upsert(LDObject... theLDObjects) throws CollectionsException {
        Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
        Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));

        List<LDObject> toInsert = Lists.newArrayList();
        List<LDObject> toUpdate = Lists.newArrayList();
        try {
            for (LDObject aLO : theLDObjects) {
                // Objects are sorted before any write. One with a null id, or whose subject is not
                // yet in the store, goes to insert, which assigns its id; the rest go to update.
                // Inserts run before updates.
                if (aLO.getId() != null && mDBref.getConnection().existsSubject(aLO.getId()))
                    toUpdate.add(aLO);
                else
                    toInsert.add(aLO);
            }
            insert(toInsert.toArray(new LDObject[0]));
            update(toUpdate.toArray(new LDObject[0]));
        } catch (CollectionsException e) {
            mLog.error("Error in upsert call.", e);
            throw e;
        }
    }

    @Override
    public DBCursor find(LDObject theSelector) throws CollectionsException {
        Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

        try {
            // The caller's selector is modified by adding belongsTo. With a null selector and a
            // collection IRI, an empty object is built so the query still filters on membership.
            // When mRdfId is null, the selector is passed through as given, possibly null.
            if (mRdfId != null) {
                if (theSelector == null) {
                    theSelector = mDBref.getLDObjectBuilder().newLDObject().create();
                }

                theSelector.setProperty(
                        "tag:drasator:collections:belongsTo",
                        mDBref.getLDObjectBuilder()
                                .newLDObject()
                                .withId(mRdfId)
                                .create()
                );
            }
        } catch (Throwable t) {
            mLog.error("Error in find call.", t);
            // Any throwable from building the filter is logged and rethrown wrapped as
            // CollectionsException.
            throw new CollectionsException(t);
        }

        // The cursor is set to query the Contexts.ALL graph, the same graph count() queries.
        return
                (DBCursor) (
                        new DrasatorDBCursor(theSelector, mDBref)
                ).useGraph(new JsonIRI(Contexts.ALL.toString()));
    }

    @Override
    public long count(LDObject theSelector) throws CollectionsException {
        Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

        DBConnection aConn = mDBref.getConnection();
        long aCount = 0;
        String aSPARQLQuery = null;
        DrasatorCursor<TupleQueryResult, BindingSet> aCursor = null;

        // The membership filter is added outside the try, so a failure here propagates without the
        // error log.
        if (mRdfId != null) {
            if (theSelector == null) {
                theSelector = mDBref.getLDObjectBuilder().newLDObject().create();
            }

            theSelector.setProperty(
                    "tag:drasator:collections:belongsTo",
                    mDBref.getLDObjectBuilder()
                            .newLDObject()
                            .withId(mRdfId)
                            .create()
            );
        }

        try {
            // Counts by rendering the selector as a SPARQL filter over Contexts.ALL and stepping
            // through every result row: three matching members give aCount 3. The rows are read
            // only to be counted.
            aSPARQLQuery =
                    SPARQLBuilder.createInstance()
                            .from(new JsonIRI(Contexts.ALL.toString()))
                            .addFilter(theSelector)
                            .renderQuery();
            aCursor = aConn.executeTupleQuery(aSPARQLQuery);

            while (aCursor.hasNext()) {
                aCursor.next();
                ++aCount;
            }
        } catch (CollectionsException e) {
            mLog.error("Error in count call.", e);
            throw e;
        } finally {
            // The cursor is closed even when iteration throws.
            if (aCursor != null) {
                aCursor.close();
                aCursor = null;
            }
        }
        return aCount;
    }

    @Override
    public void remove(LDObject theSelector) throws CollectionsException {
        Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
        Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));

        DBCursor aCursor = null;
        LDObject anObj;
        List<IRI> allSubjects = Lists.newArrayList();

        try {

            try {
                // A selector with an id removes just that subject, with no query and no membership
                // check. Otherwise, every object found through find(), which adds the membership
                // filter, is collected.
                if (theSelector != null && theSelector.hasId()) {
                    allSubjects.add(theSelector.getId());
                } else {
                    aCursor = find(theSelector);
                    while (aCursor.hasNext()) {
                        anObj = aCursor.next();
                        allSubjects.add(anObj.getId());
                    }
                }
            } finally {
                // The cursor is closed before removeSubjects runs, even when iteration fails.
                if (aCursor != null) {
                    aCursor.close();
                    aCursor = null;
                }
            }
            // All collected subjects are removed in one call.
            mDBref.getConnection().removeSubjects(allSubjects);
        } catch (Throwable t) {
            mLog.error("Error in remove call.", t);
            // CollectionsException passes through unchanged; any other throwable is wrapped, so
            // callers see only CollectionsException.
            if (t instanceof CollectionsException)
                throw (CollectionsException) t;
            else
                throw new CollectionsException(t);
        }
    }

    @Override
    public void drop() throws CollectionsException {
        Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
        Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));

        LDObject anObj;
        LDObject aCollectionFilter = null;
        if (mRdfId != null) {
            // The filter carries mRdfId directly as the belongsTo value; find() then also sets
            // belongsTo on this object.
            aCollectionFilter =
                    mDBref.getLDObjectBuilder()
                            .newLDObject()
                            .withProperty(
                                    "tag:drasator:collections:belongsTo",
                                    mRdfId
                            )
                            .create();
        }

        List<IRI> allSubjectsInCol = Lists.newArrayList();
        DBCursor aCursor = null;
        try {
            try {
                // Only member ids are gathered, and the cursor is closed before anything is
                // removed.
                aCursor = find(aCollectionFilter);
                while (aCursor.hasNext()) {
                    anObj = aCursor.next();
                    allSubjectsInCol.add(anObj.getId());
                }
            } finally {
                if (aCursor != null) {
                    aCursor.close();
                    aCursor = null;
                }
            }
            // Members are removed first. removeProperty is then called on the collection IRI with
            // a null second argument and the metadata IRI as the third.
            mDBref.getConnection().removeSubjects(allSubjectsInCol);
            mDBref.getConnection().removeProperty(mRdfId, null, new JsonIRI("tag:drasator:collections:metadata"));

            // Marked invalid only after both removals succeed; a failure leaves the collection
            // valid, so drop() can be called again.
            isValid = false;
        } catch (Throwable t) {
            mLog.error("Error in drop call.", t);
            if (t instanceof CollectionsException)
                throw (CollectionsException) t;
            else
                throw new CollectionsException(t);
        }
    }

    /**
     * This is the only way to create a DrasatorCollection, since the constructor is private.
     */
    static DrasatorCollection getInstance(JsonIRI theId, String theName, DrasatorDB theDB) {
        return new DrasatorCollection(theId, theName, theDB);
    }
}
