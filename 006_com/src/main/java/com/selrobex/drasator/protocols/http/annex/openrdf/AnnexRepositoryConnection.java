/*
 * Exposes a Drasator DatabaseConnection through the OpenRDF RepositoryConnection API, translating
 * each call into the matching database operation and wrapping Drasator failures in
 * RepositoryException. Transaction state is a single flag: begin sets it, and commit and rollback
 * only reach the database while it is set, clearing it afterwards whether or not they succeed. The
 * namespace methods change the collection returned by the connection's getNamespaces in place.
 * getStatements builds one SPARQL select per requested context (getStatementsFor with appendSPO),
 * turns the result rows into statements with SPOGQueryResultToStatements, and joins them behind
 * SesameIterationAdapter. Only SPARQL queries are accepted, and a blank base URI gets a fixed
 * default.
 */
package com.selrobex.drasator.protocols.http.annex.openrdf;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.model.ContextAwareStatement;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.query.SesameQueryUtils;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import info.aduna.iteration.CloseableIteration;
import info.aduna.iteration.CloseableIteratorIteration;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.Query;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.Update;
import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.query.parser.QueryParserUtil;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.base.RepositoryConnectionBase;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of an {@link org.openrdf.repository.RepositoryConnection} built on the Drasator {@link DatabaseConnection}.
 *
 *
 */
public final class AnnexRepositoryConnection extends RepositoryConnectionBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnnexRepositoryConnection.class);

    /**
     * The reference to the actual database connection
     */
    private DatabaseConnection mConnection;


    /**
     * Whether a transaction has been begun and not yet committed or rolled back.
     */
    private boolean isInTx = false;

    /**
     * The database connection is opened once, when the repository connection is built, and every
     * later call uses it until close().
     */
    protected AnnexRepositoryConnection(AnnexRepository theRepository) {
        super(theRepository);
        mConnection = theRepository.openDatabaseConnection();
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#begin()
     */
    @Override
    public void begin() throws RepositoryException {
        try {
            // The flag is what isActive reports, and commit and rollback check it before touching
            // the database.
            isInTx = true;
            mConnection.begin();
        } catch (DrasatorSecurityException e) {
            throw new RepositoryException(e);
        } catch (DatabaseException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * @see org.openrdf.repository.RepositoryConnection#close()
     */
    @Override
    public void close() throws RepositoryException {
        // Closing does not look at or reset the transaction flag; only commit and rollback clear
        // it.
        try {
            mConnection.close();
        } catch (DatabaseException e) {
            throw new RepositoryException(e);
        } catch (DatabaseConsistencyException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#commit()
     */
    @Override
    public void commit() throws RepositoryException {
        // Commit without a preceding begin (or after an earlier commit or rollback) returns
        // without calling the database.
        if (!isInTx) {
            return;
        }

        // Each failure is logged with its cause, but the thrown RepositoryException carries only a
        // message. The finally clears the flag even on failure, so a second commit after a failed
        // one returns without retrying.
        try {
            mConnection.commit();
        } catch (DrasatorSecurityException e) {
            LOGGER.error("Commit failed", e);
            throw new RepositoryException("The commit failed.");
        } catch (DatabaseException e) {
            LOGGER.error("Commit failed", e);
            throw new RepositoryException("The commit failed.");
        } catch (DatabaseConsistencyException e) {
            LOGGER.error("Commit failed", e);
            throw new RepositoryException("The commit failed.");
        } finally {
            isInTx = false;
        }
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#exportStatements(org.openrdf.model.Resource,
     *      org.openrdf.model.URI, org.openrdf.model.Value, boolean, org.openrdf.rio.RDFHandler, org.openrdf.model.Resource[])
     */
    @Override
    public void exportStatements(Resource subj, URI pred, Value obj, boolean includeInferred, RDFHandler handler,
                                 Resource... contexts) throws RepositoryException, RDFHandlerException {
        throw new UnsupportedOperationException("Not implemented!");

    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#getContextIDs()
     */
    @Override
    public RepositoryResult<Resource> getContextIDs() throws RepositoryException {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#getNamespace(java.lang.String)
     */
    @Override
    public String getNamespace(String theStr) throws RepositoryException {
        // Linear scan that compares prefixes exactly and returns the name of the first match. It
        // returns null when no prefix matches, and a null argument matches nothing, so it also
        // returns null.
        try {
            Iterable<Namespace> aNamespaces = mConnection.getNamespaces();
            for (Namespace aNS : aNamespaces) {
                if (aNS.getPrefix().equals(theStr)) {
                    return aNS.getName();
                }
            }
        } catch (DrasatorException e) {
            // The cause is not attached, so only the fixed message reaches the caller.
            throw new RepositoryException("There was an error getting the namespace");
        } catch (DatabaseException e) {
            throw new RepositoryException("There was an error getting the namespace");
        }

        return null;
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#setNamespace(java.lang.String, java.lang.String)
     */
    @Override
    public void setNamespace(String prefix, String theNamespace) throws RepositoryException {
        try {
            // First drops every entry that has this prefix but a different name; an entry with the
            // same prefix and the same name stays. This needs an iterator that supports remove on
            // the backing collection.
            for (Iterator<Namespace> aIterator = mConnection.getNamespaces().iterator(); aIterator.hasNext();) {
                Namespace aNamespace = aIterator.next();
                if (aNamespace.getPrefix().equals(prefix) && !aNamespace.getName().equals(theNamespace)) {
                    aIterator.remove();
                }
            }
            // The runtime class of the collection decides how the new entry is stored: a Map gets
            // it under the prefix, a List gets it appended, and any other collection type is left
            // unchanged. Each getNamespaces call must return the same backing collection for the
            // removals above and this insert to affect stored state.
            if (Map.class.isAssignableFrom(mConnection.getNamespaces().getClass())) {
                Map<String, Namespace> aNamespaces = (Map<String, Namespace>) mConnection.getNamespaces();
                aNamespaces.put(prefix, Values.namespace(prefix, theNamespace));
            }
            else if (List.class.isAssignableFrom(mConnection.getNamespaces().getClass())) {
                List<Namespace> aNamespaces = (List<Namespace>) mConnection.getNamespaces();
                aNamespaces.add(Values.namespace(prefix, theNamespace));
            }
        } catch (DrasatorSecurityException e) {
            throw new RepositoryException(e);
        } catch (DatabaseException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#clearNamespaces()
     */
    @Override
    public void clearNamespaces() throws RepositoryException {
        try {
            // Every entry is removed through the iterator, so the collection has to support
            // iterator removal.
            for (Iterator<Namespace> aIterator = mConnection.getNamespaces().iterator(); aIterator.hasNext();) {
                aIterator.next();
                aIterator.remove();
            }
        } catch (DrasatorSecurityException e) {
            throw new RepositoryException(e);
        } catch (DatabaseException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#removeNamespace(java.lang.String)
     */
    @Override
    public void removeNamespace(final String thePrefix) throws RepositoryException {
        try {
            // Removes every namespace whose prefix equals the argument, not just the first one
            // found.
            Iterables.removeIf(mConnection.getNamespaces(), new Predicate<Namespace>() {
                @Override
                public boolean apply(Namespace input) {
                    return input.getPrefix().equals(thePrefix);
                }
            });
        } catch (DrasatorSecurityException e) {
            throw new RepositoryException(e);
        } catch (DatabaseException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#getNamespaces()
     */
    @Override
    public RepositoryResult<Namespace> getNamespaces() throws RepositoryException {
        try {
            // The iterator over the connection's namespace collection becomes a RepositoryResult;
            // iteration errors come out typed as RepositoryException.
            return new RepositoryResult<Namespace>(new CloseableIteratorIteration<Namespace, RepositoryException>(mConnection.getNamespaces()
                    .iterator()));
        } catch (DrasatorSecurityException e) {
            throw new RepositoryException(e);
        } catch (DatabaseException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#getStatements(org.openrdf.model.Resource, org.openrdf.model.URI,
     *      org.openrdf.model.Value, boolean, org.openrdf.model.Resource[])
     */
    @Override
    public RepositoryResult<Statement> getStatements(Resource theSubj, URI thePred, Value theObj, boolean theIncludeInferred,
                                                     Resource... theContexts) throws RepositoryException {

        try {

            // With no contexts given, one query covers all contexts via Contexts.ALL.
            if (theContexts == null || theContexts.length == 0) {
                Iteration<Statement, DrasatorException> aStatements = getStatementsFor(theSubj, thePred, theObj, Contexts.ALL);
                SesameIterationAdapter<Statement> aIterationAdapter = new SesameIterationAdapter<Statement>(aStatements);
                return new RepositoryResult<Statement>(aIterationAdapter);
            }
            else {
                // One iteration per requested context. aCreated stays false if any
                // getStatementsFor call throws, and the finally then closes the iterations already
                // opened. Example: contexts A, B, C with a failure on B, so A's iteration is
                // closed and the exception goes to the catches below. On success the iterations
                // stay open and belong to the returned result.
                List<Iteration<Statement, DrasatorException>> aIters = Lists.newArrayList();
                boolean aCreated = false;
                try {
                    for (Resource aContext : theContexts) {
                        aIters.add(getStatementsFor(theSubj, thePred, theObj, aContext));
                    }
                    aCreated = true;
                }
                finally {
                    if (!aCreated) {
                        closeAll(aIters);
                    }
                }
                // Results come back in the order the contexts were passed; a statement found in
                // two contexts appears once for each.
                SesameIterationAdapter<Statement> aIteration = new SesameIterationAdapter<Statement>(Iterations.concat(aIters));
                return new RepositoryResult<Statement>(aIteration);
            }

        } catch (DrasatorException e) {
            // The cause is logged here only; the caller gets a message-only RepositoryException.
            LOGGER.error("Get statements failure", e);
            throw new RepositoryException("There was an error while getting statements");
        } catch (MalformedQueryException e) {
            LOGGER.error("Get statements failure", e);
            throw new RepositoryException("There was an error while getting statements");
        } catch (QueryEvaluationException e) {
            LOGGER.error("Get statements failure", e);
            throw new RepositoryException("There was an error while getting statements");
        }
    }


    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#isActive()
     */
    @Override
    public boolean isActive() throws RepositoryException {
        // Reflects only the local flag, not the database connection's own state.
        return isInTx;
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#prepareBooleanQuery(org.openrdf.query.QueryLanguage, java.lang.String, java.lang.String)
     */
    @Override
    public BooleanQuery prepareBooleanQuery(QueryLanguage theQueryLanguage, String theQuery, String theBaseUri) throws RepositoryException,
            MalformedQueryException {
        // A language other than SPARQL fails with IllegalArgumentException from the precondition,
        // not RepositoryException.
        Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL), "Only SPARQL queries are supported");

        // A null or empty base URI is replaced by "tag:drasator:api:", so the connection never
        // receives an empty base.
        return new AnnexBooleanQuery(mConnection.ask(theQuery, (Strings.isNullOrEmpty(theBaseUri) ? "tag:drasator:api:" : theBaseUri)));
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#prepareGraphQuery(org.openrdf.query.QueryLanguage, java.lang.String, java.lang.String)
     */
    @Override
    public GraphQuery prepareGraphQuery(QueryLanguage theQueryLanguage, String theQuery, String theBaseUri) throws RepositoryException,
            MalformedQueryException {
        Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL), "Only SPARQL queries are supported");

        // Same SPARQL-only check and default base URI as the boolean query.
        return new AnnexGraphQuery(mConnection.graph(theQuery, (Strings.isNullOrEmpty(theBaseUri) ? "tag:drasator:api:" : theBaseUri)));
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#prepareTupleQuery(org.openrdf.query.QueryLanguage, java.lang.String, java.lang.String)
     */
    @Override
    public TupleQuery prepareTupleQuery(QueryLanguage theQueryLanguage, String theQuery, String theBaseUri) throws RepositoryException,
            MalformedQueryException {
        Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL), "Only SPARQL queries are supported");

        // Same SPARQL-only check and default base URI as the boolean query.
        return new AnnexTupleQuery(mConnection.select(theQuery, (Strings.isNullOrEmpty(theBaseUri) ? "tag:drasator:api:" : theBaseUri)));
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#prepareQuery(org.openrdf.query.QueryLanguage, java.lang.String, java.lang.String)
     */
    @Override
    public Query prepareQuery(QueryLanguage theQueryLanguage, String theQuery, String theBaseUri) throws RepositoryException, MalformedQueryException {
        // Same SPARQL-only check as the other prepare methods.
        Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL), "Only SPARQL queries are supported");

        String aBase = Strings.isNullOrEmpty(theBaseUri) ? "tag:drasator:api:" : theBaseUri;

        // The query is parsed here only to learn its form. The parsed tree, the original text and
        // the resolved base URI all go to createQuery.
        ParsedQuery parsedQuery = QueryParserUtil.parseQuery(theQueryLanguage, theQuery, aBase);

        if (parsedQuery instanceof ParsedTupleQuery) {
            return new AnnexTupleQuery(mConnection.createQuery(parsedQuery, theQuery, aBase));
        }
        else if (parsedQuery instanceof ParsedGraphQuery) {
            return new AnnexGraphQuery(mConnection.createQuery(parsedQuery, theQuery, aBase));
        }
        else if (parsedQuery instanceof ParsedBooleanQuery) {
            return new AnnexBooleanQuery(mConnection.createQuery(parsedQuery, theQuery, aBase));
        }
        else {
            // Any parsed form other than tuple, graph or boolean is rejected.
            throw new UnsupportedOperationException("Unknown or unsupported query type");
        }
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#prepareUpdate(org.openrdf.query.QueryLanguage, java.lang.String, java.lang.String)
     */
    @Override
    public Update prepareUpdate(QueryLanguage theQueryLanguage, String theQuery, String theBaseUri) throws RepositoryException,
            MalformedQueryException {
        Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL), "Only SPARQL queries are supported");

        // The same default base URI applies to updates.
        String aBase = Strings.isNullOrEmpty(theBaseUri) ? "tag:drasator:api:" : theBaseUri;
        return new AnnexUpdate(mConnection.update(theQuery, aBase));
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#rollback()
     */
    @Override
    public void rollback() throws RepositoryException {
        // As with commit, a call outside a transaction returns without reaching the database.
        if (!isInTx) {
            return;
        }

        // Unlike commit, the cause is kept inside the RepositoryException. The finally clears the
        // flag even when the rollback fails.
        try {
            mConnection.rollback();
        } catch (DrasatorSecurityException e) {
            LOGGER.error("Rollback failed.", e);
            throw new RepositoryException(e);
        } catch (DatabaseException e) {
            LOGGER.error("Rollback failed.", e);
            throw new RepositoryException(e);
        } catch (DatabaseConsistencyException e) {
            LOGGER.error("Rollback failed.", e);
            throw new RepositoryException(e);
        } finally {
            isInTx = false;
        }

    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#size(org.openrdf.model.Resource[])
     */
    @Override
    public long size(Resource... contexts) throws RepositoryException {

        // Only the whole-store size is answered; any context argument leads to
        // UnsupportedOperationException.
        if (contexts == null || contexts.length == 0) {
            try {
                return mConnection.size();
            } catch (DrasatorSecurityException e) {
                throw new RepositoryException(e);
            } catch (DatabaseException e) {
                throw new RepositoryException(e);
            }
        }
        else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#addWithoutCommit(org.openrdf.model.Resource, org.openrdf.model.URI, org.openrdf.model.Value,
     *      org.openrdf.model.Resource[])
     */
    @Override
    protected void addWithoutCommit(Resource theSubject, URI thePredicate, Value theObject, Resource... theContexts) throws RepositoryException {

        try {
            // Without contexts the statement is added with no context. Otherwise there is one add
            // call per context, each carrying that context. Example: two contexts give two add
            // calls, and the first has already reached the connection if the second fails.
            if (theContexts == null || theContexts.length == 0) {
                mConnection.add(MemoryStatementSource.of(Graphs.newGraph(Values.statement(theSubject, thePredicate, theObject))));
            }
            else {
                for (Resource aContext : theContexts) {
                    mConnection.add(MemoryStatementSource.of(Graphs.newContextGraph(Values.statement(theSubject, thePredicate, theObject, aContext))));
                }
            }
        } catch (DrasatorSecurityException e) {
            throw new RepositoryException(e);
        } catch (DatabaseException e) {
            throw new RepositoryException(e);
        } catch (DatabaseConsistencyException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * @see org.openrdf.repository.base.RepositoryConnectionBase#removeWithoutCommit(org.openrdf.model.Resource, org.openrdf.model.URI, org.openrdf.model.Value,
     *      org.openrdf.model.Resource[])
     */
    @Override
    protected void removeWithoutCommit(Resource theSubject, URI thePredicate, Value theObject, Resource... theContexts) throws RepositoryException {

        try {
            // Mirrors addWithoutCommit: one context-free remove, or one remove per context
            // carrying that context.
            if (theContexts == null || theContexts.length == 0) {
                mConnection.remove(MemoryStatementSource.of(Graphs.newGraph(Values.statement(theSubject, thePredicate, theObject))));
            }
            else {
                for (Resource aContext : theContexts) {
                    mConnection.remove(MemoryStatementSource.of(Graphs.newContextGraph(Values
                            .statement(theSubject, thePredicate, theObject, aContext))));
                }
            }
        } catch (DrasatorSecurityException e) {
            throw new RepositoryException(e);
        } catch (DatabaseException e) {
            throw new RepositoryException(e);
        } catch (DatabaseConsistencyException e) {
            throw new RepositoryException(e);
        }

    }

    private Iteration<Statement, DrasatorException> getStatementsFor(Resource theSubject, URI thePredicate, Value theObject, Resource theContext)
            throws DrasatorSecurityException, QueryEvaluationException, MalformedQueryException {
        // Builds "select ?s ?p ?o ?g" with a from-named clause for the context and a "graph ?g"
        // block holding the filters and triple pattern from appendSPO. It runs the query with a
        // null base URI and wraps the rows as statements.
        if (theContext != null) {
            StringBuffer aQueryBuffer = new StringBuffer("select ?s ?p ?o ?g\n");
            aQueryBuffer.append("from named").append(SesameQueryUtils.getARQSPARQLQueryString(theContext)).append("\n");
            aQueryBuffer.append("where {\n");
            aQueryBuffer.append(" graph ?g {\n");
            appendSPO(theSubject, thePredicate, theObject, aQueryBuffer);
            aQueryBuffer.append("}\n");
            aQueryBuffer.append("}\n");

            com.selrobex.drasator.query.Query<TupleQueryResult> aQuery = mConnection.select(aQueryBuffer.toString(), null);
            return new SPOGQueryResultToStatements(aQuery.execute());
        }

        // A null context produces no query and a null iteration; closeAll skips null entries.
        return null;

    }

    /**
     * Closing is best effort: a failure is logged and the loop goes on, so one bad iteration does
     * not leave the rest open.
     */
    private static void closeAll(List<Iteration<Statement, DrasatorException>> theIters) {
        for (Iteration<Statement, DrasatorException> aIter : theIters) {
            if (aIter != null) {
                try {
                    aIter.close();
                } catch (Exception e) {
                    LOGGER.warn("Failed to close statement iteration", e);
                }
            }
        }
    }

    /**
     * Each non-null position adds an equality filter on its variable, and null positions stay
     * unbound. Example: only the subject set gives one "?s =" filter followed by the "?s ?p ?o."
     * pattern. SPARQL filters apply to the whole group, so putting them before the pattern still
     * restricts it.
     */
    private void appendSPO(Resource theSubject, URI thePredicate, Value theObject, StringBuffer theQueryBuffer) {
        if (theSubject != null) {
            theQueryBuffer.append("filter(?s = ").append(SesameQueryUtils.getARQSPARQLQueryString(theSubject)).append("). ");
        }

        if (thePredicate != null) {
            theQueryBuffer.append("filter(?p = ").append(SesameQueryUtils.getSPARQLQueryString(thePredicate)).append("). ");
        }

        if (theObject != null) {
            theQueryBuffer.append("filter(?o = ").append(SesameQueryUtils.getARQSPARQLQueryString(theObject)).append("). ");
        }

        theQueryBuffer.append(" ?s ?p ?o.");
    }

    /**
     * Lazily turns each row of an s, p, o, g select into a ContextAwareStatement, reading one row
     * per computeNext call.
     */
    private static class SPOGQueryResultToStatements extends AbstractIteration<Statement, DrasatorException> {

        private final TupleQueryResult mResult;

        public SPOGQueryResultToStatements(TupleQueryResult theTupleQueryResult) {
            mResult = theTupleQueryResult;
        }

        /**
         * @see com.selrobex.common.iterations.AbstractIteration#close()
         */
        @Override
        public void close() throws DrasatorException {
            // Closes the query result first. The finally marks the iteration closed even if that
            // close throws.
            try {
                mResult.close();
            } catch (QueryEvaluationException e) {
                throw new DrasatorException(e);
            } finally {
                super.close();
            }
        }

        /**
         * @see com.selrobex.common.iterations.AbstractIteration#computeNext()
         */
        @Override
        protected Statement computeNext() throws DrasatorException {
            // Signals the end with endOfData once the result has no more rows.
            try {
                if (!mResult.hasNext()) {
                    return endOfData();
                }
                else {
                    BindingSet aBinding = mResult.next();
                    // The casts assume every row binds ?s and ?g to resources and ?p to a URI; a
                    // row that breaks this fails with ClassCastException rather than
                    // DrasatorException.
                    return new ContextAwareStatement((Resource) aBinding.getValue("s"), (URI) aBinding.getValue("p"), aBinding.getValue("o"),
                            (Resource) aBinding.getValue("g"));
                }
            } catch (QueryEvaluationException e) {
                // Evaluation errors are rethrown as DrasatorException to match the iteration's
                // declared exception type.
                throw new DrasatorException(e);
            }
        }

    }

    /**
     * Lets a Drasator iteration back a RepositoryResult. Every exception from the wrapped iteration
     * becomes a RepositoryException.
     */
    private static class SesameIterationAdapter<T> implements CloseableIteration<T, RepositoryException> {

        /**
         * Accepts an iteration with any exception type; the adapter methods turn every exception
         * into a RepositoryException.
         */
        private Iteration<T, ? extends Exception> mIter;

        private SesameIterationAdapter(Iteration<T, ? extends Exception> theIter) {
            mIter = theIter;
        }

        @Override
        public boolean hasNext() throws RepositoryException {
            // Catches Exception, so runtime exceptions from the wrapped iteration also arrive as
            // RepositoryException.
            try {
                return mIter.hasNext();
            } catch (Exception e) {
                throw new RepositoryException(e);
            }
        }

        @Override
        public T next() throws RepositoryException {
            try {
                // Any failure while reading the next element, runtime ones included, also becomes
                // a RepositoryException.
                return mIter.next();
            } catch (Exception e) {
                throw new RepositoryException(e);
            }
        }

        @Override
        public void remove() throws RepositoryException {
            // The results are read-only; removal through the adapter is always refused.
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() throws RepositoryException {
            // Closing is passed on to the wrapped iteration, so closing a RepositoryResult
            // releases the database query results behind it.
            try {
                mIter.close();
            } catch (Exception e) {
                throw new RepositoryException(e);
            }

        }

    }

}
