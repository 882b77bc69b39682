/*
 * Opens and manages a handle on a Drasator database and keeps a registry of named collections in
 * the metadata graph tag:drasator:collections:metadata. The fluent setters inServer,
 * withCredentials, withReasoning and withOptions must run before open(), which fills in a default
 * address and default credentials and opens the DBConnection only when none exists yet. Each named
 * collection is stored as a resource typed tag:drasator:collections:Collection with an rdfs:label.
 * getCollectionNames and doGetCollection query those triples, and doCreateCollection writes them.
 * The connection and the LDObjectBuilder are shared with DrasatorDBCursor and
 * DrasatorDynamicCollection, which reach them through getConnection and getLDObjectBuilder.
 */
package com.selrobex.collections.drasator;

import com.selrobex.collections.DB;
import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBConnection;
import com.selrobex.collections.DynamicCollection;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.Utilities;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.LDObjectBuilder;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.jsonld.types.JsonIRI;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database handle backed by a Drasator database.
 */
public final class DrasatorDB implements DB {

    /**
     * Logger object.
     */
    static Logger mLog = LoggerFactory.getLogger(DrasatorDB.class);

    /**
     * Object that represents the address of the Drasator server.
     */
    private DrasatorServerAddress mAddress = null;

    /**
     * Object that represents the credentials to access the database in a secure server.
     */
    private DrasatorCredentials mCredentials = null;

    /**
     * Options passed when opening the connection.
     */
    private Options mOptions = Options.create();

    /**
     * Name of the Drasator database or dataset.
     */
    private String mDBName = null;

    /**
     * True if this database is using reasoning.
     */
    private boolean mReasoningEnabled = false;

    /**
     * Context for the db.
     */
    private Map<String, JsonIRI> mContext;

    /**
     * Connection objects used to access the Drasator database.
     */
    private DBConnection mDrasatorConn = null;

    /**
     * Builds the LDObjects that cursors return; it starts as the default builder and is replaced
     * by one carrying the context in setContext.
     */
    private LDObjectBuilder mLDObjectBuilder;

    /**
     * Constructor.
     *
     * @param theName
     */
    private DrasatorDB(final String theName) {
        // A handle built by name has no connection yet; open() creates one for this database name.
        this.mDBName = theName;
        this.mContext = null;
        this.mLDObjectBuilder = LDObjectBuilder.getInstance();
    }

    /**
     * Constructor.
     *
     * @param theConnection
     */
    private DrasatorDB(final DBConnection theConnection) {
        // A handle built around an existing connection keeps mDBName null, so open() reuses that
        // connection and toString prints null for the name.
        this.mDrasatorConn = theConnection;
        this.mContext = null;
        this.mLDObjectBuilder = LDObjectBuilder.getInstance();
    }

    /**
     * Method for setting server's address options.
     *
     * @param theAddress
     * @return
     */
    public final DrasatorDB inServer(final DrasatorServerAddress theAddress) {

        // Only the first address sticks: later calls are ignored until close() resets mAddress to
        // null.
        if (this.mAddress == null) {
            this.mAddress = theAddress;
        }
        return this;
    }

    /**
     * Method for setting the credentials to access the database.
     *
     * @param theCredentials
     * @return
     */
    public final DrasatorDB withCredentials(final DrasatorCredentials theCredentials) {

        // As with the address, only the first credentials are kept until close() clears them.
        if (this.mCredentials == null) {
            this.mCredentials = theCredentials;
        }

        return this;
    }

    /**
     * Method for setting whether reasoning is in use or not.
     *
     * @param theReasoningEnabled
     * @return
     */
    public final DrasatorDB withReasoning(final boolean theReasoningEnabled) {
        this.mReasoningEnabled = theReasoningEnabled;
        return this;
    }

    /**
     * Method for setting some options for the database object.
     *
     * @param theOptions
     * @return
     */
    public final DrasatorDB withOptions(final Options theOptions) {

        // A null argument keeps the current options, which start as Options.create().
        if (theOptions != null) {
            mOptions = theOptions;
        }

        return this;
    }

    /**
     * Missing address or credentials fall back to DrasatorServerAddress.getDefault() and
     * DrasatorCredentials.getDefault(), so open() works with no setup. An existing connection is
     * reused, so calling open() twice opens only one connection.
     */
    public final DrasatorDB open() throws CollectionsException {

        if (this.mAddress == null) {
            this.mAddress = DrasatorServerAddress.getDefault();
        }

        if (this.mCredentials == null) {
            this.mCredentials = DrasatorCredentials.getDefault();
        }

        if (this.mDrasatorConn == null) {
            this.mDrasatorConn = DrasatorConnection.open(this.mAddress, this.mCredentials, this.mOptions, this.mReasoningEnabled, this.mDBName);
        }

        return this;
    }

    /**
     * Package-private so that cursors and collections in this package run their queries on this
     * same connection.
     */
    final DBConnection getConnection() {
        return this.mDrasatorConn;
    }

    @Override
    public final boolean isOpen() {
        // A null connection and a closed one both count as not open; several methods below return
        // null, false or do nothing in that state.
        return ((this.mDrasatorConn != null) && (this.mDrasatorConn.isOpen()));
    }

    @Override
    public final void close() throws CollectionsException {
        // Clearing the address and credentials lets a later inServer or withCredentials call take
        // effect before reopening; a second close() does nothing.
        if (isOpen()) {
            this.mDrasatorConn.close();
            this.mAddress = null;
            this.mCredentials = null;
            this.mDrasatorConn = null;
        }

    }

    @Override
    public Set<String> getCollectionNames() throws CollectionsException {

        // Returns null, not an empty set, when the handle is closed; an open database with no
        // collections gives an empty set.
        if (isOpen()) {
            // Each collection is a resource of type tag:drasator:collections:Collection in the
            // metadata graph, and its name is the rdfs:label.
            String theQuery = "SELECT ?id ?name " +
                    "FROM <tag:drasator:collections:metadata> " +
                    "WHERE { ?id a <tag:drasator:collections:Collection> . ?id <" + RDFS.LABEL + "> ?name . }";

            DrasatorCursor<TupleQueryResult, BindingSet> aResult = null;

            Set<String> theCollections = Sets.newHashSet();

            try {
                aResult = this.mDrasatorConn.executeTupleQuery(theQuery);

                while (aResult.hasNext()) {
                    BindingSet aBinding = aResult.next();
                    // Labels are collected into a set, so two collections that share a label are
                    // reported once.
                    theCollections.add(aBinding.getValue("name").stringValue());
                }

            } catch (CollectionsException ce) {
                mLog.error("Error while retrieving collection names.", ce);
                throw ce;
            }
            finally {

                // The cursor is closed on every path, including when the query throws.
                if (aResult != null) {
                    aResult.close();
                    aResult = null;
                }
            }

            return theCollections;

        } else {
            return null;
        }

    }

    @Override
    public DBCollection getCollection() throws CollectionsException {

        // Delegates to the "*" case, which needs no open connection.
        return getCollection("*");
    }

    @Override
    public DBCollection getCollection(final String theName) throws CollectionsException {
        Preconditions.checkNotNull(theName, "the Name of the collection should not be null");
        DBCollection aDBCollection = null;

        // The star collection has no id, is made writable, and is returned even while the handle
        // is closed.
        if (theName.toLowerCase().equals("*")) {
            DrasatorCollection aStarCollection = DrasatorCollection.getInstance(null, "*", this);
            aStarCollection.setReadOnly(false);

            aDBCollection = aStarCollection;

        } else {

            if (isOpen()) {
                // Looking up a name that is not registered creates it, so this call can write to
                // the metadata graph.
                aDBCollection = doGetCollection(theName);

            } else {
                aDBCollection = null;
            }
        }
        return aDBCollection;
    }

    @Override
    public DBCollection getCollection(final JsonIRI theRdfType) {
        Preconditions.checkNotNull(theRdfType, "the IRI of the rdf:type for the collection should not be null");
        // Unlike the lookup by name, this builds the type collection without checking that the
        // handle is open.
        return DrasatorTypeCollection.getInstance(theRdfType, this);
    }

    @Override
    public DBCollection getGraphCollection(final JsonIRI theGraphIRI) throws CollectionsException {
        if (isOpen()) {
            return DrasatorGraphCollection.getInstance(theGraphIRI, this);
        }

        return null;
    }

    @Override
    public DynamicCollection getDynamicCollection(LDObject theFilter) {
        if (isOpen()) {
            // The dynamic collection gets no name; it holds only the filter and this handle.
            return new DrasatorDynamicCollection(theFilter, null, this);
        }
        return null;
    }

    @Override
    public DBCollection createCollection(final String theName) throws CollectionsException {
        // If a collection with this label already exists, it is returned and no second one is
        // created.
        return doGetCollection(theName);
    }

    @Override
    public DBCollection createGraphCollection(final JsonIRI theGraphIRI) throws CollectionsException {
        // Graph collections are not registered in the metadata graph, so creating one is the same
        // as getting it.
        return getGraphCollection(theGraphIRI);
    }

    @Override
    public boolean collectionExists(final String theName) throws CollectionsException {
        boolean aReturn = false;
        Set<String> theCollections = null;
        // A closed handle yields null here, which makes the answer false.
        theCollections = getCollectionNames();

        if (theCollections != null) {
            aReturn = theCollections.contains(theName);
        }

        return aReturn;
    }

    @Override
    public void setContext(final Map<String, String> theContext) {
        // theContext must not be null; each value is wrapped as a JsonIRI under its original key.
        this.mContext = Maps.newHashMap();
        for (Map.Entry<String, String> anEntry : theContext.entrySet()) {
            this.mContext.put(anEntry.getKey(), new JsonIRI(anEntry.getValue()));
        }

        // Cursors fetch the builder through getLDObjectBuilder for every object they build, so
        // objects built after this call use the new context.
        this.mLDObjectBuilder = LDObjectBuilder.getInstance(this.mContext);

    }

    @Override
    public Map<String, String> getNamespaces() throws CollectionsException {
        return mDrasatorConn.getNamespaces();
    }

    @Override
    public LDObjectBuilder getLDObjectBuilder() {
        return this.mLDObjectBuilder;
    }

    @Override
    public void clear() throws CollectionsException {
        if (isOpen()) {
            // Does nothing on a closed handle.
            this.mDrasatorConn.removeAll();
        }
    }

    @Override
    public void drop() {

    }

    /**
     * Method to get the collection from Drasator.
     *
     * @param theName
     * @return
     * @throws CollectionsException
     */
    private DBCollection doGetCollection(final String theName) throws CollectionsException {

        // Returns the first registered collection whose label equals theName as a string, creates
        // one when none matches, and returns null when the handle is closed.
        if (isOpen()) {
            // The name is escaped before it is placed inside the quoted literal, so a name
            // containing a double quote still compares equal to the stored label instead of ending
            // the literal.
            String theQuery = "SELECT ?id ?name " +
                    "FROM <tag:drasator:collections:metadata>  " +
                    "WHERE { ?id a <tag:drasator:collections:Collection> . " +
                    "?id <" + RDFS.LABEL + "> ?name . " +
                    "FILTER (str(?name) = \"" + escapeLiteral(theName) + "\") .  " +
                    "}";

            DrasatorCursor<TupleQueryResult, BindingSet> aResult = null;

            try {
                aResult = this.mDrasatorConn.executeTupleQuery(theQuery);

                // If several resources carry the same label, only the first row returned is used.
                if (aResult.hasNext()) {
                    BindingSet aBinding = aResult.next();
                    Value aRdfId = aBinding.getValue("id");
                    return DrasatorCollection.getInstance(new JsonIRI(aRdfId.stringValue()), theName, this);

                } else {
                    // Creating inside the try means a failed insert is logged and rethrown like a
                    // failed lookup, and the cursor is still closed.
                    return doCreateCollection(theName);
                }

            } catch (CollectionsException ce) {
                mLog.error("Error while retrieving collection.", ce);
                throw ce;
            } finally {
                if (aResult != null) {
                    aResult.close();
                    aResult = null;
                }
            }

        } else {
            return null;
        }

    }

    /**
     * Escapes a value for use inside a double-quoted SPARQL string literal.
     */
    private static String escapeLiteral(final String theValue) {
        // Backslashes are doubled first. For the input a"b the result is a\"b; if backslashes were
        // doubled after the quote step, it would become a\\"b, where the quote ends the literal.
        return theValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Method that creates a collection in the Drasator database.
     *
     * @param theName
     * @return
     * @throws CollectionsException
     */
    private DBCollection doCreateCollection(final String theName) throws CollectionsException {

        // The new collection's id is a tag IRI built from Utilities.generateCollectionId().
        ValueFactory aVFactory = DrasatorValueFactory.instance();
        //create the collection.
        String newIndividualId = "tag:drasator:collections:" + Utilities.generateCollectionId();

        // Writes a type triple and a label triple into the metadata graph, which is the exact
        // pattern that getCollectionNames and doGetCollection match, so later lookups find the new
        // collection.
        this.mDrasatorConn.insertProperty(aVFactory.createIRI(newIndividualId),
                RDF.TYPE,
                aVFactory.createIRI("tag:drasator:collections:Collection"),
                aVFactory.createIRI("tag:drasator:collections:metadata"));

        // The label is a plain literal, and lookups compare it through str(), so the match does
        // not depend on its datatype.
        this.mDrasatorConn.insertProperty(aVFactory.createIRI(newIndividualId),
                RDFS.LABEL,
                aVFactory.createLiteral(theName),
                aVFactory.createIRI("tag:drasator:collections:metadata"));

        return DrasatorCollection.getInstance(new JsonIRI(newIndividualId), theName, this);
    }

    /**
     * Method that gets an instance of the DrasatorDB
     *
     * @param theName
     * @return
     */
    static DrasatorDB getDB(final String theName) {
        // Only builds the handle; open() must be called before collection lookups return anything.
        return new DrasatorDB(theName);
    }

    /**
     * Static method that gets an instance of the DrasatorDB using a DBConnection
     *
     * @param theConnection
     * @return
     */
    static DrasatorDB getDB(final DBConnection theConnection) {
        return new DrasatorDB(theConnection);
    }

    /**
     * Method to display a string representation of the database handle.
     *
     * @return
     */
    @Override
    public String toString() {
        // String.valueOf prints null for a closed handle, so a handle named mydb shows as
        // mydb[null].
        return this.mDBName + "[" + String.valueOf(this.mDrasatorConn) + "]";
    }

}
