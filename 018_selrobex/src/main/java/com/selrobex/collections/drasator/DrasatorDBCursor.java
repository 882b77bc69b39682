/*
 * Iterates over the subjects matched by a filter LDObject and turns each one into an LDObject of
 * its properties. check() builds and runs the subject query lazily on the first hasNext() or
 * next(), so limit, skip, sort, fields and useGraph affect results only when called before that
 * point. Each next() takes one subject from that result and runs a second query for its
 * properties, either all of them or only the included fields, on the same graphs.
 * buildLinkedObject then folds those rows into the object, using the DrasatorDB's connection and
 * LDObjectBuilder as read at each use.
 */
package com.selrobex.collections.drasator;

import com.selrobex.collections.DBCursor;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.SPARQLBuilder;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.jsonld.types.DateTime;
import com.selrobex.jsonld.types.JsonIRI;
import com.selrobex.jsonld.types.LanguageTaggedString;
import com.selrobex.jsonld.types.TypedValueImpl;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.model.util.Literals;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java Object to represent a cursor in our collections.
 */
public final class DrasatorDBCursor implements DBCursor {

    /**
     * Logging object.
     */
    static Logger mLog = LoggerFactory.getLogger(DrasatorDBCursor.class);

    /**
     * Cursor to execute queries and be able to iterate over the results.
     */
    private DrasatorCursor<TupleQueryResult, BindingSet> mSubjectCursor = null;

    /**
     * Object that represents the database this cursor reads from.
     */
    private DrasatorDB mDBref = null;

    /**
     * LDObject that represents the query
     */
    private LDObject mQuery = null;

    /**
     * Object to represent the order in which the results are to be obtained.
     */
    private LDObject mOrderBy = null;

    /**
     * Attributes of the object we want to retrieve. Useful for projection.
     */
    private LDObject mIncludedFields = null;

    /**
     * Offset
     */
    private int mOffset = -1;

    /**
     * Limit.
     */
    private int mLimit = -1;

    /**
     * Context to be used in the DBCursor.
     */
    private JsonIRI[] mContexts = null;

    /**
     * Constructor
     */
    DrasatorDBCursor(final LDObject theQuery, final DrasatorDB theDBref) {
        // The query may be null, which check() renders as a subject query with no filter.
        this.mQuery = theQuery;
        this.mDBref = theDBref;
    }

    @Override
    public void close() {
        // If no hasNext or next has run yet, there is nothing to close, since the subject query
        // has not been executed.
        if (this.mSubjectCursor != null) {
            this.mSubjectCursor.close();
        }
    }

    @Override
    public Iterator<LDObject> iterator() {
        // Drains every remaining result into a list before returning, so each object's property
        // query runs here and the cursor is exhausted afterwards.
        List<LDObject> allObjects = Lists.newArrayList();

        while (hasNext()) {
            allObjects.add(next());
        }

        return allObjects.iterator();
    }

    @Override
    public boolean hasNext() {
        // Runs the subject query on first use.
        check();
        if (this.mSubjectCursor != null) {
            return this.mSubjectCursor.hasNext();
        } else {
            return false;
        }
    }

    @Override
    public LDObject next() {
        DrasatorCursor<TupleQueryResult, BindingSet> aPropsCursor = null;
        LDObject aLinkedObj = null;
        check();
        // Advances the subject cursor without a hasNext check, so callers must call hasNext first.
        Value aSubject = this.mSubjectCursor.next().getValue("s");
        // Blank nodes are written as _: followed by their id so that they keep their blank-node
        // form in the JsonIRI.
        String aSubjectStr = (aSubject instanceof BNode) ? "_:" + ((BNode) aSubject).getID() : aSubject.stringValue();
        JsonIRI aSubjectIRI = new JsonIRI(aSubjectStr);
        try {
            String aQueryStr = null;

            // With no projection, every property of the subject is fetched; otherwise only the
            // properties named in mIncludedFields are fetched.
            if (this.mIncludedFields == null) {
                // from(mContexts) limits the property query to the same graphs as the subject
                // query.
                aQueryStr = SPARQLBuilder.createInstance().allProperties(aSubjectIRI).from(this.mContexts).renderQuery();
            } else {
                aQueryStr = SPARQLBuilder.createInstance().getProperties(aSubjectIRI, this.mIncludedFields).from(this.mContexts).renderQuery();
            }
            aPropsCursor = this.mDBref.getConnection().executeTupleQuery(aQueryStr);
            // All rows are read before the object is built, so the property cursor can be closed
            // in finally.
            List<BindingSet> aBindingList = Lists.newArrayList();
            while (aPropsCursor.hasNext()) {
                aBindingList.add(aPropsCursor.next());
            }
            aLinkedObj = buildLinkedObject(aSubjectIRI, aBindingList);

        } catch (Throwable t) {
            mLog.error("Error while getting cursor's next element.", t);
            // Any failure is logged and rethrown unchecked; the property cursor is closed in
            // either case.
            Throwables.propagate(t);
        } finally {
            if (aPropsCursor != null) {
                aPropsCursor.close();
                aPropsCursor = null;
            }
        }

        return aLinkedObj;
    }

    @Override
    public void remove() {
        //Do nothing
    }

    @Override
    public DBCursor limit(final int theLimit) {

        // Non-positive values are ignored, so limit(0) leaves mLimit at -1.
        if (theLimit > 0) {
            this.mLimit = theLimit;
        }

        return this;
    }

    @Override
    public DBCursor skip(final int theOffset) {
        // Non-positive values are ignored, so skip(0) leaves mOffset at -1.
        if (theOffset > 0) {
            this.mOffset = theOffset;
        }

        return this;
    }

    @Override
    public DBCursor sort(final LDObject theOrderBy) {
        if (theOrderBy != null) {
            this.mOrderBy = theOrderBy;
        }
        return this;
    }

    @Override
    public DBCursor fields(final LDObject theIncludedFields) {
        // An empty projection is ignored, so fields() with no properties still fetches all
        // properties.
        if ((theIncludedFields != null) && (theIncludedFields.getProperties().size() > 0)) {
            this.mIncludedFields = theIncludedFields;
        }
        return this;
    }

    public DrasatorDBCursor useGraph(final JsonIRI... theGraphIRI) {
        // The array is stored as given and used by both the subject query and each property query.
        this.mContexts = theGraphIRI;
        return this;
    }

    private LDObject buildLinkedObject(final JsonIRI aSubjectIRI, final List<BindingSet> theBindings) {

        LDObject aRootLO = this.mDBref.getLDObjectBuilder().newLDObject().withId(aSubjectIRI).create();
        for (BindingSet aBinding : theBindings) {
            // Whether the root carries a context decides how references are built and whether type
            // IRIs are compacted.
            boolean aRootHasContext = aRootLO.containsKey("@context") && aRootLO.get("@context") != null;

            String aProp = aBinding.getValue("p").stringValue();
            Value aVal = aBinding.getValue("o");

            Object aValObj = null;
            if (aVal instanceof Resource) {
                //Either an IRI or a blank node.
                String aUriStr = (aVal instanceof BNode) ? "_:" + ((BNode) aVal).getID() : aVal.stringValue();
                LDObject aRef;

                // When the root already has a context, references are built without one.
                if (aRootHasContext) {
                    aRef = this.mDBref.getLDObjectBuilder().newLDObject().withId(new JsonIRI(aUriStr)).withoutContext().create();
                } else {
                    aRef = this.mDBref.getLDObjectBuilder().newLDObject().withId(new JsonIRI(aUriStr)).create();
                }

                if (aProp.equals(RDF.TYPE.stringValue())) {
                    aProp = "@type";
                    // Without a root context the type IRI is compacted against the reference's
                    // context map; with one it is kept as the full id.
                    aValObj = aRootHasContext ? aRef.getId() : aRef.getId().compact(aRef.getContextMap());
                } else {
                    aValObj = aRef;
                }
            } else if (aVal instanceof Literal) {
                Literal aLit = (Literal) aVal;

                // Datatypes are tested in this order: xsd:boolean gives a Boolean, xsd:dateTime a
                // DateTime, and xsd:string a typed value. Language-tagged strings come next, then
                // any other datatype becomes a typed value of the raw label, and only a literal
                // with no datatype becomes a plain String.
                if (XMLSchema.BOOLEAN.equals(aLit.getDatatype())) {
                    aValObj = aLit.booleanValue();
                } else if (XMLSchema.DATETIME.equals(aLit.getDatatype())) {
                    aValObj = new DateTime(aLit.calendarValue());
                } else if (XMLSchema.STRING.equals(aLit.getDatatype())) {
                    aValObj = new TypedValueImpl(aLit.stringValue(), new JsonIRI(aLit.getDatatype()));
                } else if (Literals.isLanguageLiteral(aLit)) {
                    aValObj = new LanguageTaggedString(aLit.stringValue(), aLit.getLanguage().get());
                } else {
                    if (aLit.getDatatype() != null) {
                        aValObj = new TypedValueImpl(aLit.getLabel(), new JsonIRI(aLit.getDatatype()));
                    } else {
                        aValObj = aLit.stringValue();
                    }
                }

            } else {
                aValObj = aVal;
            }

            if (aProp.equals("@type")) {
                // Types are added through addType instead of the property map.
                aRootLO.addType((JsonIRI) aValObj);
            } else {

                // The first value is stored as is, a second one turns it into a list, and later
                // ones are appended; values 1, 2 and 3 for one property end as [1, 2, 3].
                if (aRootLO.containsProperty(aProp)) {
                    Object aExVal = aRootLO.get(aProp);
                    if (aExVal instanceof List) {
                        ((List) aExVal).add(aValObj);
                    } else {
                        List<Object> aObjList = Lists.newArrayList();
                        aObjList.add(aRootLO.get(aProp));
                        aObjList.add(aValObj);
                        aRootLO.put(aProp, aObjList);
                    }
                } else {
                    aRootLO.append(aProp, aValObj);
                }
            }

        }

        return aRootLO;

    }

    private void check() {

        // Once the subject query has run successfully, later calls reuse the open cursor.
        if (this.mSubjectCursor != null) {
            return;
        }

        try {
            String aSPARQLQuery;
            // A null query gives a subject query with no filter, bounded only by graphs, limit,
            // offset and order.
            if (this.mQuery != null) {
                aSPARQLQuery = SPARQLBuilder.createInstance()
                        .addFilter(this.mQuery)
                        .from(this.mContexts)
                        .limit(this.mLimit)
                        .offset(this.mOffset)
                        .orderBy(this.mOrderBy)
                        .renderQuery();
            } else {
                aSPARQLQuery = SPARQLBuilder.createInstance()
                        .from(this.mContexts)
                        .limit(this.mLimit)
                        .offset(this.mOffset)
                        .orderBy(this.mOrderBy)
                        .renderQuery();
            }

            this.mSubjectCursor = this.mDBref.getConnection().executeTupleQuery(aSPARQLQuery);


        } catch (CollectionsException ce) {
            mLog.error("Error in cursor's check method.", ce);
            // The failure is rethrown unchecked and mSubjectCursor stays null, so the next hasNext
            // or next runs the query again.
            Throwables.propagate(ce);
        }

    }

}
