package com.selrobex.collections.drasator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.collections.DBConnection;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.sesame.DrasatorRepository;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import info.aduna.iteration.Iterations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the DBConnection interface for the Drasator Server platform.
 *
 * Uses the Sesame API for the connection work
 *
 * If you want a different kind of connection, you should use DrasatorRepository to create the type of connection
 * you need, then use the open method below that takes a repository.
 */
public final class DrasatorConnection implements DBConnection {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(DrasatorConnection.class);

    private Repository mRepo;
    private List<RepositoryConnection> mOpenConns;

    private boolean mOpen = false;

    static Logger mLog = LoggerFactory.getLogger(DrasatorConnection.class);

    /**
     * Copy-on-write list, so closeOpenConnections can iterate it while other threads add to or
     * remove from it.
     */
    private DrasatorConnection() {
        mOpenConns = Lists.newCopyOnWriteArrayList();
    }

    /**
     * Every public factory goes through here, so a returned instance always has an initialized
     * repository and isOpen() true.
     */
    private DrasatorConnection(Repository theRepo) throws CollectionsException {
        this();

        try {

            setRepository(theRepo);

        } catch (RepositoryException re) {

            mLog.error("Error trying to initialize DrasatorConnection repository");

            throw new CollectionsException(re);
        }
    }

    private DrasatorConnection setOpen(boolean theFlag) {

        mOpen = theFlag;

        return this;
    }

    /**
     * Initializes the repository before storing it, so mRepo is only set once initialization has
     * succeeded. On failure the open flag is cleared and the exception is rethrown for the
     * constructor to wrap.
     */
    private DrasatorConnection setRepository(Repository theRepo) throws RepositoryException {
        try {

            theRepo.initialize();

            setOpen(true);

            mRepo = theRepo;

            return this;

        } catch (RepositoryException re) {

            setOpen(false);

            throw re;
        }
    }

    /**
     * States if the database is open (connected) or not.
     *
     * @return boolean indicating if the database is open (connected) or not
     */
    @Override
    public final boolean isOpen() {
        return mOpen;
    }

    /**
     * Opens connection to an existing repository
     * @param theRepo repository we want to interact with
     * @return initialized DrasatorConnection
     * @throws com.selrobex.collections.exceptions.CollectionsException if something went wrong
     */
    public static DrasatorConnection open(Repository theRepo) throws CollectionsException {

        return new DrasatorConnection(theRepo);
    }

    /**
     * Open a connection to a Drasator repository
     * @param theAddress drasator server address
     * @param theCredentials drasator credentials
     * @param theOptions options
     * @param theReasoningEnabled if reasoning is enabled
     * @param theDBName database name
     * @return connection to the drasator server
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    public static DrasatorConnection open(DrasatorServerAddress theAddress,
                                         DrasatorCredentials theCredentials,
                                         Options theOptions,
                                         boolean theReasoningEnabled,
                                         String theDBName) throws CollectionsException {
        // The endpoint is the server address followed by a slash and the database name. The
        // options are applied first, then the reasoning flag and the credentials.
        Repository aRepo =
            new DrasatorRepository(ConnectionConfiguration.from(theAddress.toString() + "/" + theDBName).with(theOptions).
                reasoning(theReasoningEnabled).credentials(theCredentials.getUsername(), theCredentials.getPassword()));

        return new DrasatorConnection(aRepo);
    }

    /**
     * Open a repository using a pre-configured connection
     * @param theConnConfig connection
     * @return open drasator connection
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    public static DrasatorConnection open(ConnectionConfiguration theConnConfig) throws CollectionsException {

        Repository aRepo = new DrasatorRepository(theConnConfig);

        return new DrasatorConnection(aRepo);
    }

    /**
     * Closes the open database connection
     */
    @Override
    public final void close() throws CollectionsException {

        // Closing an already closed instance does nothing. If shutDown throws, mOpen stays true,
        // so close can be called again.
        if (mOpen) {

            try {
                mRepo.shutDown();
                mOpen = false;
            } catch (RepositoryException re) {
                mLog.error("Got RepositoryException trying to close the DrasatorConnection");
                throw new CollectionsException(re);
            }
        }
    }

    /**
     * Shutdown all open connections to the drasator database
     *
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public void closeOpenConnections() throws CollectionsException {
        try {

            // The first connection that fails to close stops the loop, and the connections after
            // it are left open.
            for (RepositoryConnection aConn : mOpenConns) {
                aConn.close();
            }

        } catch (RepositoryException e) {
            throw new CollectionsException(e);
        }
    }

    /**
     * Execute a tuple query (typically Tuple)
     * @param theQuery query
     * @return tuple results in a forward-only cursor
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public DrasatorCursor<TupleQueryResult, BindingSet> executeTupleQuery(String theQuery) throws CollectionsException {

        // Rejects null and "" before a connection is taken, so a bad argument never leaves a
        // connection open.
        Preconditions.checkArgument(theQuery != null && theQuery.length() > 0, "Query must be a non empty value");

        RepositoryConnection aRepoConn = null;
        try {
            // On success this connection is not closed here. It is handed to the cursor, and the
            // caller must close the cursor to release it.
            aRepoConn = mRepo.getConnection();

            TupleQuery aTupleQuery = aRepoConn.prepareTupleQuery(QueryLanguage.SPARQL, theQuery);

            return new DrasatorCursor<>(aRepoConn,
                                                          aTupleQuery.evaluate());
        } catch (RepositoryException | QueryEvaluationException | MalformedQueryException e) {

            AutoCloser.closeSuppressedBy(e, aRepoConn);

            throw new CollectionsException(e);
        }
    }

    /**
     * Query a single RDF property for a given subject and predicate
     * @param theSubject subject
     * @param theProperty predicate
     * @param theNGraphs list of named graphs
     * @return list of statements that match the query
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public List<Statement> queryProperty(IRI theSubject, IRI theProperty, Resource... theNGraphs)
            throws CollectionsException {

        List<Statement> aList = Lists.newArrayList();

        try (RepositoryConnection aRepoConn = mRepo.getConnection() ) {
            aRepoConn.setAutoCommit(false);

            // A null object matches any value, so every value of the predicate is returned. Empty
            // graph varargs match all contexts.
            try (RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(theSubject, theProperty, null, false, theNGraphs)) {
                while (aStatementMatch.hasNext() ) {
                    aList.add(aStatementMatch.next());
                }
            }
        }

        return aList;
    }

    /**
     * Insert a single RDF property
     * @param theSubject subject URI
     * @param theProperty property being inserted
     * @param theVal value of the property
     * @param theNGraphs list of named graphs
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public void insertProperty(Resource theSubject, IRI theProperty, Value theVal, Resource... theNGraphs)
            throws CollectionsException {

        try (RepositoryConnection aRepoConn = mRepo.getConnection() ) {

            aRepoConn.setAutoCommit(false);

            try {

                aRepoConn.add(theSubject, theProperty, theVal, theNGraphs);
                aRepoConn.commit();

            } catch (Throwable t) {

                // If rollback also fails, the rollback exception is the one wrapped. The original
                // failure then survives only in the log.
                Throwable toThrow = t;

                LOGGER.error("Error inserting Property", t);

                try {
                    aRepoConn.rollback();
                } catch (RepositoryException re) {
                    toThrow = re;
                }
                throw new CollectionsException(toThrow);
            }
        }
    }

    /**
     * Insert triple stored in a Sesame Statement object
     * @param theStmt statement to be inserted
     * @throws CollectionsException
     */
    @Override
    public void insertProperty(Statement theStmt) throws CollectionsException {

        Preconditions.checkNotNull(theStmt, "Statement must not be null");

        // A statement without context passes a single null graph, which Sesame treats as the
        // default (unnamed) graph, not as "all graphs".
        insertProperty(theStmt.getSubject(), theStmt.getPredicate(), theStmt.getObject(), theStmt.getContext());
    }

    /**
     * Insert multiple properties (bulk insert)
     * @param theStmts list of RDF triples to insert
     * @param theNGraphs ngraphs where to insert statements from array of statements
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public void insertProperties(List<Statement> theStmts,
                                 Resource... theNGraphs) throws CollectionsException {

        // An empty list returns before any connection is opened. A null list throws
        // NullPointerException here.
        if (theStmts.size() == 0) return;

        try (RepositoryConnection aRepoConn = mRepo.getConnection()) {

            aRepoConn.setAutoCommit(false);

            try {

                // All statements are added in one transaction, so a failure rolls back the whole
                // batch.
                aRepoConn.add(theStmts, theNGraphs);

                aRepoConn.commit();

            } catch (Throwable t) {

                Throwable toThrow = t;

                LOGGER.error("Error inserting Properties", t);

                try {
                    aRepoConn.rollback();
                } catch (RepositoryException re) {
                    toThrow = re;
                }
                throw new CollectionsException(toThrow);
            }
        }
    }

    /**
     * Upsert a single RDF property (DELETE + INSERT)
     * @param theSubject subject URI
     * @param theProperty property to update
     * @param theVal val of property
     * @param theNGraphs ngraphs where to perform the operation
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public void upsertProperty(IRI theSubject,
                               IRI theProperty,
                               Value theVal,
                               Resource... theNGraphs)
            throws CollectionsException
    {

        try (RepositoryConnection aRepoConn = mRepo.getConnection() ) {

            aRepoConn.setAutoCommit(false);

            // Delete and insert share one transaction, so readers never see the property missing.
            // If nothing matches, this acts as a plain insert.
            try (RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(theSubject, theProperty, null, false, theNGraphs) ) {

                try {

                    // The matches are read fully into a list before anything is removed. Every
                    // existing value of the predicate is dropped, not only equal ones.
                    aRepoConn.remove(Iterations.asList(aStatementMatch), theNGraphs);
                    aRepoConn.add(theSubject, theProperty, theVal, theNGraphs);

                    aRepoConn.commit();

                } catch (Throwable t) {

                    Throwable toThrow = t;

                    LOGGER.error("Error on upsert Property", t);

                    try {
                        aRepoConn.rollback();
                    } catch (RepositoryException re) {
                        toThrow = re;
                    }

                    throw new CollectionsException(toThrow);
                }
            }
        }
    }

    /**
     * Update only if statement already exists.
     * Does a DELETE + INSERT of the property sent as argument
     * @param theSubject subject URI
     * @param theProperty property to update
     * @param theVal val of property
     * @param theNGraphs ngraphs where to perform the operation
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public void updateProperty(IRI theSubject,
                               IRI theProperty,
                               Value theVal,
                               Resource... theNGraphs)
            throws CollectionsException
    {
        try (RepositoryConnection aRepoConn = mRepo.getConnection() ) {

            aRepoConn.setAutoCommit(false);

            try (RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(theSubject, theProperty, null, false, theNGraphs) ) {

                try {

                    // Nothing is added when no value exists yet. The commit below then commits an
                    // empty transaction.
                    if (aStatementMatch.hasNext() ) {

                        // delete all the statements that match
                        aRepoConn.remove(Iterations.asList(aStatementMatch), theNGraphs);

                        // update
                        aRepoConn.add(theSubject, theProperty, theVal, theNGraphs);
                    }

                    aRepoConn.commit();

                } catch (Throwable t) {

                    Throwable toThrow = t;

                    LOGGER.error("Error updating Property", t);

                    try {
                        aRepoConn.rollback();
                    } catch (RepositoryException re) {
                        toThrow = re;
                    }

                    throw new CollectionsException(toThrow);
                }
            }
        }
    }

    /**
     * Update only if statement already exists.
     * Does a DELETE + INSERT of the property sent as argument
     * @param theStmtsInsert statements to be insert
     * @param theNGraphs ngraphs of the statements to be updated
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public void updateProperties(List<Statement> theStmtsInsert,
                                 Resource... theNGraphs) throws CollectionsException {

        List<Statement> aPropsToRemove = Lists.newArrayList();

        if (theStmtsInsert.size() == 0) return;

        try (RepositoryConnection aRepoConn = mRepo.getConnection() ){

            aRepoConn.setAutoCommit(false);

            if (theStmtsInsert.size() > 0) {

                // Only the first statement's subject is looked up, so the list is expected to
                // describe a single subject.
                Resource aSubject = theStmtsInsert.get(0).getSubject();

                Set<Resource> aFoundContexts = Sets.newHashSet();
                // Collects every statement of the subject across all predicates, so predicates
                // missing from the new list are deleted too.
                try ( RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(aSubject, null, null, false, theNGraphs) ) {

                    while (aStatementMatch.hasNext() ) {
                        Statement aStmtFound = aStatementMatch.next();

                        aFoundContexts.add(aStmtFound.getContext());
                        aPropsToRemove.add(aStmtFound);
                    }
                }

                try {

                    // Found statements carry their own contexts, so no graph arguments are passed
                    // to remove.
                    aRepoConn.remove(aPropsToRemove);

                    // When the subject was found in several contexts, HashSet order decides which
                    // one the new statements go into. theNGraphs is not used for the insert.
                    if (aFoundContexts.size() > 0) {
                        // if it had context, the new ones will too
                        aRepoConn.add(theStmtsInsert, aFoundContexts.iterator().next());

                    } else {
                      aRepoConn.add(theStmtsInsert);
                    }

                    aRepoConn.commit();

                } catch (Throwable t) {

                    Throwable toThrow = t;

                    LOGGER.error("Error updating Properties", t);

                    try {
                        aRepoConn.rollback();
                    } catch (RepositoryException re) {
                        toThrow = re;
                    }

                    throw new CollectionsException(toThrow);
                }
            }
        }
    }

    /**
     * Delete property given its subject, predicate and ngraph
     * Note that if the same exact triple exists in multiple ngraphs, it will be removed
     * @param theSubject subject URI
     * @param theProperty property URI
     * @param theNGraphs list of ngraphs where operation will be operated
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public void removeProperty(IRI theSubject, IRI theProperty, Resource... theNGraphs)
            throws CollectionsException {

        try (RepositoryConnection aRepoConn = mRepo.getConnection() ){
            aRepoConn.setAutoCommit(false);

            try (RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(theSubject, theProperty, null, false, theNGraphs) ) {

                try {

                    // delete all the statements that match
                    aRepoConn.remove(Iterations.asList(aStatementMatch), theNGraphs);

                    aRepoConn.commit();

                } catch (Throwable t) {

                    Throwable toThrow = t;

                    LOGGER.error("Error updating Property", t);

                    try {
                        aRepoConn.rollback();
                    } catch (RepositoryException re) {
                        toThrow = re;
                    }

                    throw new CollectionsException(toThrow);
                }
            }
        }
    }

    /**
     * Remove RDF resource(s), i.e. subject
     * Execute the subjects query first, then delete all queried subjects
     * @param theSubjects subjects that need to be removed, as query
     * @param theNGraphs list of ngraphs where we want to remove the subjects from
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public void removeSubjects(List<IRI> theSubjects, Resource... theNGraphs)
            throws CollectionsException
    {
        // An empty list returns without opening a connection.
        if (theSubjects.size() == 0) return;

        try (RepositoryConnection aRepoConn = mRepo.getConnection() ) {
            List<Statement> aStatements = Lists.newArrayList();

            aRepoConn.setAutoCommit(false);

            // Each subject is committed separately, so a failure on a later subject leaves the
            // earlier ones already removed.
            for (IRI aSubject : theSubjects) {

                try (RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(aSubject, null, null, false, theNGraphs) ) {

                    try {
                        aStatements.addAll(Iterations.asList(aStatementMatch));

                        aRepoConn.remove(aStatements, theNGraphs);

                        aRepoConn.commit();

                    } catch (Throwable t) {

                        Throwable toThrow = t;

                        LOGGER.error("Error removing Subjects", t);

                        try {
                            aRepoConn.rollback();
                        } catch (RepositoryException re) {
                            toThrow = re;
                        }

                        throw new CollectionsException(toThrow);
                    }
                }
            }
        }
    }

    /**
     * States if a subject URI is present in the collection
     * @param theURI subject URI to see if it exists in the collection
     * @return boolean indicating if the subject exists or not in the collection
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public boolean existsSubject(IRI theURI, Resource... theGraphs)
            throws CollectionsException
    {
        try (RepositoryConnection aRepoConn = mRepo.getConnection() ) {

            // Empty graph varargs check all contexts, so any statement with this subject counts.
            return aRepoConn.hasStatement(theURI, null, null, false, theGraphs);
        }
    }

    /**
     * Removes all the data in the collection for the given named graph(s).
     * Note that database will still exist (tables etc.)
     * @param theNGraphs list of ngraphs to remove the statements from
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public void removeAllFrom(Resource... theNGraphs) throws CollectionsException {
        try (RepositoryConnection aRepoConn = mRepo.getConnection() ) {

            aRepoConn.setAutoCommit(false);

            try {
                // With no graphs given, clear empties every context in the repository.
                aRepoConn.clear(theNGraphs);

                aRepoConn.commit();

            } catch (Throwable t) {

                Throwable toThrow = t;

                LOGGER.error("Error removing all statements from named graphs", t);

                try {
                    aRepoConn.rollback();
                } catch (RepositoryException re) {
                    toThrow = re;
                }

                throw new CollectionsException(toThrow);
            }
        }
    }

    /**
     * Removes all the data in the collection (ALL NAMED GRAPHS).
     * Note that database itself will still exist (tables etc.)
     *
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @Override
    public void removeAll() throws CollectionsException {

        // Calls with no graphs, which clears every context, the default graph included.
        removeAllFrom();
    }

    /**
     * Get the namespaces used in this database
     * @return a map of namespace to name value pairs
     * @throws com.selrobex.collections.exceptions.CollectionsException
     */
    @SuppressWarnings({"unchecked", "ThrowableResultOfMethodCallIgnored"})
    @Override
    public Map<String,String> getNamespaces() throws CollectionsException {

        Map<String, String> aNamespacesMap = Maps.newHashMap();

        try (RepositoryConnection aRepoConnection = mRepo.getConnection() ) {

            try (RepositoryResult<Namespace> aNamespaceRes = aRepoConnection.getNamespaces() ) {

                try {
                    while (aNamespaceRes.hasNext()) {
                        Namespace aNS = aNamespaceRes.next();
                        // Keyed by prefix, and the value is the namespace name.
                        aNamespacesMap.put(aNS.getPrefix(), aNS.getName());
                    }

                    // Returned inside the try blocks, so the result and the connection are both
                    // closed after the map is built.
                    return aNamespacesMap;
                } catch (Throwable t) {
                    LOGGER.error("Error trying to get namespaces from database", t);

                    throw new CollectionsException(t);
                }
            }
        }
    }
}
