/*
 * Wraps a DatabaseConnection so that reads and writes are limited by named graph, as decided by a
 * GraphFilter. Queries are built by a query factory that carries the filter. Exports are filtered
 * statement by statement with a read predicate. Adds and removes scan their whole source against a
 * write predicate before anything reaches the wrapped connection. clearContext and clearAll check
 * write access per graph. clearAll removes only readable statements when some graph is writable
 * but not readable. Quad-based sources are filtered by decoding each quad's context id through the
 * index reader's dictionary.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.iterations.streams.IterationStreams;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.FilteredStatementSource;
import com.selrobex.common.rdf.impl.GraphStatementIteration;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.eval.service.Services;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedOperation;

/**
 * Both predicates look only at a statement's context, so every check here is per graph, never per
 * triple.
 */
public final class SecuredDatabaseConnection extends DelegatingDatabaseConnection {

    /**
     * Accepts a statement when its context is null or a URI and the filter grants READ on it. A
     * blank-node context always fails.
     */
    private final Predicate<Statement> mStmtReadPredicate;

    /**
     * Same rule as the read predicate, but for WRITE. It guards add, remove, clearContext and
     * clearAll.
     */
    private final Predicate<Statement> mStmtWritePredicate;

    /**
     * The query factory which handles the particular graph filter being used
     */
    private final QueryFactory mQueryFactory;

    /**
     * Create a new {@link com.selrobex.drasator.db.SecuredDatabaseConnection} which wraps a {@link DatabaseConnection} to only provide access to graphs allowed by the supplied
     * {@link GraphFilter}.
     *
     * @param theConn   the {@link DatabaseConnection} to filter
     * @param theFilter the filter which controls what graphs are available
     */
    public SecuredDatabaseConnection(DatabaseConnection theConn, final GraphFilter theFilter) {
        super(theConn);

        Preconditions.checkNotNull(theFilter);

        // The factory is given this wrapper rather than the delegate, together with the graph
        // filter.
        mQueryFactory = new DefaultQueryFactory(this, Services.Default, theFilter, theConn.getConnectionProperties());

        mStmtReadPredicate = new Predicate<Statement>() {
            @Override
            public boolean apply(Statement input) {
                // The instanceof test short-circuits before the cast, so the cast only ever sees
                // null or a URI. A null context is passed to canAccess as null.
                return (input.getContext() == null || input.getContext() instanceof URI) && theFilter.canAccess(ActionType.READ, (URI) input.getContext());
            }
        };

        mStmtWritePredicate = new Predicate<Statement>() {
            @Override
            public boolean apply(Statement input) {
                return (input.getContext() == null || input.getContext() instanceof URI) && theFilter.canAccess(ActionType.WRITE, (URI) input.getContext());
            }
        };
    }

    @Override
    public <T> Optional<T> as(Class<T> theType) {
        assertOpen();

        // Requests for ConnectableIndexRWConnection or any subtype get nothing, not the
        // delegate's own implementation.
        if (ConnectableIndexRWConnection.class.isAssignableFrom(theType)) {
            // Handing out that connection type would let callers reach index writes without the
            // graph checks.
            return Optional.absent();
        }
        else if (theType.isInstance(this)) {
            // Any type this wrapper satisfies is answered with the wrapper itself, so the caller
            // keeps the secured view instead of the delegate.
            return Optional.of((T) this);
        }

        // Every remaining type is resolved by DelegatingDatabaseConnection.
        return super.as(theType);
    }

    @Override
    public <T> Query<T> createQuery(String theQuery, String theBaseURI) throws MalformedQueryException {
        // Each query method checks that the connection is open and then uses the filtering
        // factory. None of them calls the delegate's query methods directly.
        assertOpen();
        return mQueryFactory.createQuery(theQuery, theBaseURI);
    }

    @Override
    public <T> Query<T> createQuery(ParsedOperation theQuery, String theQueryStr, String theBaseURI) throws MalformedQueryException {
        assertOpen();
        return mQueryFactory.createQuery(theQuery, theQueryStr, theBaseURI);
    }

    @Override
    public IndexQuery<BooleanQueryResult> ask(String theQuery, String theBaseURI) throws MalformedQueryException {
        assertOpen();
        return mQueryFactory.ask(theQuery, theBaseURI);
    }

    @Override
    public IndexQuery<TupleQueryResult> select(String theQuery, String theBaseURI) throws MalformedQueryException {
        assertOpen();
        return mQueryFactory.select(theQuery, theBaseURI);
    }

    @Override
    public IndexQuery<GraphQueryResult> graph(String theQuery, String theBaseURI) throws MalformedQueryException {
        assertOpen();
        return mQueryFactory.graph(theQuery, theBaseURI);
    }

    @Override
    public UpdateQuery update(String theQuery, String theBaseURI) throws MalformedQueryException {
        assertOpen();
        return mQueryFactory.update(theQuery, theBaseURI);
    }

    @Override
    /**
     * Export all statements from the set of given contexts
     *
     * @param theContexts the contexts to export
     * @return a {@link StatementSource} of all statements in the given contexts
     * @throws DrasatorException the statements could not be exported
     */
    public StatementSource export(Collection<URI> theContexts) throws DrasatorException {

        // The source comes from the superclass and has not yet been filtered.
        StatementSource aSource = super.export(theContexts);

        // Statements whose graph is not readable are dropped one by one as the source is consumed,
        // rather than rejecting the export.
        return filter(aSource, mStmtReadPredicate);
    }

    @Override
    public void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        try {
            // The source is iterated once here for the check and again by the delegate. It must
            // therefore support more than one call to iteration(). A single unwritable statement
            // rejects the whole batch before anything is written.
            if (IterationStreams.of(theSource.iteration())
                                .anyMatch(Predicates.not(mStmtWritePredicate))) {
                throw new DrasatorSecurityException("User does not have access to one or more named graphs");
            }
        }
        catch (Exception e) {
            // The security exception thrown inside the try is caught here and rethrown unchanged,
            // as is DatabaseException. Any other failure, such as an IOException from iteration(),
            // is wrapped in a DatabaseException.
            Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
            Throwables.propagateIfInstanceOf(e, DatabaseException.class);
            throw new DatabaseException(e);
        }

        delegate().add(theSource);
    }

    @Override
    public void remove(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        try {
            // Same all-or-nothing write check as add, applied before any statement is removed.
            if (IterationStreams.of(theSource.iteration())
                                .anyMatch(Predicates.not(mStmtWritePredicate))) {
                throw new DrasatorSecurityException("User does not have access to one or more named graphs");
            }
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
            Throwables.propagateIfInstanceOf(e, DatabaseException.class);
            throw new DatabaseException(e);
        }

        delegate().remove(theSource);
    }

    @Override
    public void clearContext(Resource theResource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        // A probe statement is built only to carry theResource as its context, since the write
        // predicate reads nothing else.
        Statement testStatement = Values.statement(theResource, (URI) theResource, theResource, theResource);

        if (this.mStmtWritePredicate.apply(testStatement)) {
            delegate().clearContext(theResource);
        }
        else {
            throw new DrasatorSecurityException("User does not have access to one or more named graphs");
        }
    }

    @Override
    public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
        // The reader comes from the delegate's index connection and is closed in the finally block
        // below. Optional.get throws if the delegate offers no IndexConnection.
        IndexReader aReader = delegate().as(IndexConnection.class).get().getReader();
        try {

        // Check write access on every context and note whether any of them is not readable
        boolean aFiltered = false;

        // The context index is walked completely before anything is deleted. Any graph without
        // write access aborts the whole clear.
        try (SkippingIterator<ContextCount> aContextIter = aReader.getContextIndex().iterator()) {
        while (aContextIter.hasNext()) {
            ContextCount aCnt = aContextIter.next();

            Statement testStatement;

            // -1 is the id of the default context
            if (aCnt.getContext() == -1L) {
                // The probe's fourth argument is null, so the default graph is checked as a null
                // context.
                testStatement = Values.statement(Contexts.DEFAULT, Contexts.DEFAULT, Contexts.DEFAULT, null);
            }
            else {
                // Other ids are decoded through the mapping dictionary back to the graph's
                // Resource.
                Resource theResource = (Resource) aReader.getMappings().getValue(aCnt.getContext());

                testStatement = Values.statement(theResource, (URI) theResource, theResource, theResource);
            }

            if (!this.mStmtWritePredicate.apply(testStatement)) {
                throw new DrasatorSecurityException("User does not have access to one or more named graphs");
            }

            // Records whether any graph is writable but not readable. Example: with graph A
            // readable and writable and graph B writable only, the flag becomes true.
            aFiltered |= !this.mStmtReadPredicate.apply(testStatement);
        }
        }

        if (!aFiltered) {
            // Every graph is both writable and readable, so the whole store can be cleared in one
            // delegated call.
            delegate().clearAll();
        }
        else {
            // Builds a statement iterator over the reader, using the index order that IndexOrders
            // selects starting from SPOC, with the context as given.
            final Iterator<Statement> aStatements = Indexes.statements(aReader.getMappings(), IteratorBuilder.create(aReader, IndexOrders
                    .selectOrder(aReader, IndexOrder.SPOC)).context(-2L).iterator());

            // iteration() returns the same underlying iterator on every call, so this source can
            // be consumed only once.
            StatementSource aReadStmtSource = new AbstractStatementSource() {
                @Override
                public <E extends Exception> StatementIteration<E> iteration() throws IOException {
                    return (StatementIteration) new GraphStatementIteration(aStatements);
                }
            };

            // Only statements in readable graphs are removed. In the A/B example, A is emptied and
            // B is left intact. The delegate is called directly because write access was already
            // checked above.
            delegate().remove(filter(aReadStmtSource, mStmtReadPredicate));
        }
        }
        finally {
            IndexUtils.closeQuietly(aReader);
        }
    }

    @Override
    public boolean equals(Object theOther) {
        if (theOther instanceof SecuredDatabaseConnection) {
            SecuredDatabaseConnection aFilteredConn = (SecuredDatabaseConnection) theOther;
            // Equality needs the same predicate objects and equal delegates.
            return Objects.equal(aFilteredConn.mStmtReadPredicate, mStmtReadPredicate)
                    && Objects.equal(aFilteredConn.mStmtWritePredicate, mStmtWritePredicate)
                    && Objects.equal(aFilteredConn.delegate(), delegate());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal connections hash alike.
        return Objects.hashCode(delegate(), mStmtReadPredicate, mStmtWritePredicate);
    }

    private StatementSource filter(final StatementSource theSource, final Predicate<Statement> theFilter) {
        // Quad sources keep a quad view, which is filtered by context id. Other sources fall back
        // to plain statement filtering.
        if (theSource instanceof QuadSource) {

            // The reader opened here belongs to the new wrapper and is closed in its close().
            // Optional.get throws if this connection offers no IndexConnection.
            return new FilteredStatementQuadSource<>(as(IndexConnection.class).get().getReader(), (StatementSource & QuadSource) theSource, theFilter);
        }

        return StatementSources.filter(theSource, theFilter);
    }


    /**
     * Filters both views of a source. The statement view is filtered by the
     * FilteredStatementSource superclass, and the quad view by iterator() below.
     */
    private static final class FilteredStatementQuadSource<T extends StatementSource & QuadSource> extends FilteredStatementSource implements StatementSource, QuadSource {

        private final T mSource;

        private final IndexReader mReader;

        /**
         * Used to turn a quad's numeric context id into the Resource the predicate needs.
         */
        private final MappingDictionary mDict;

        public FilteredStatementQuadSource(IndexReader theReader, T theSource, Predicate<Statement> theFilter) {
            super(theSource, theFilter);

            mSource = theSource;
            mReader = theReader;
            mDict = mReader.getMappings();
        }

        @Override
        public Iterator<Quad> iterator() {
            // Each iterator uses one reusable probe statement. Only its context is updated per
            // quad; subject, predicate and object stay fixed placeholders, which is enough because
            // the predicates read only the context.
            final Iterator<Quad> aIter = mSource.iterator();

            return new AbstractIterator<Quad>() {

                MutableStatement mStmt = new MutableStatement(Contexts.DEFAULT, Contexts.DEFAULT, Contexts.DEFAULT);

                @Override
                protected Quad computeNext() {
                    while (aIter.hasNext()) {
                        Quad aQuad = aIter.next();

                        // A quad without a context is tested as Contexts.DEFAULT, not as null.
                        if (aQuad.hasContext()) {
                            Resource aRes = (Resource) mDict.getValue(aQuad.getContext());

                            mStmt.setContext(aRes);
                        }
                        else {
                            mStmt.setContext(Contexts.DEFAULT);
                        }

                        // mFilter is inherited from FilteredStatementSource. The original quad is
                        // returned; the probe statement never leaves this iterator.
                        if (mFilter.apply(mStmt)) {
                            return aQuad;
                        }
                    }

                    // Reached only when the underlying quads run out, after skipping every
                    // rejected quad.
                    return endOfData();
                }
            };
        }

        @Override
        public void close() throws IOException {
            // The reader is closed even if closing the wrapped source throws.
            try {
                super.close();
            } finally {
                IndexUtils.closeQuietly(mReader);
            }
        }
    }

    /**
     * Statement whose parts can be changed, used as a reusable probe. Its contents change on every
     * quad, so it must not be kept after a predicate call.
     */
    private static final class MutableStatement implements Statement {

        private Resource mSubject;

        private URI mPredicate;

        private Value mObject;

        private Resource mContext;

        /**
         * The context stays null until setContext is called.
         */
        public MutableStatement(Resource theSubject, URI thePredicate, Value theObject) {
            mSubject = theSubject;
            mPredicate = thePredicate;
            mObject = theObject;
        }

        @Override
        public boolean equals(final Object ao) {
            if (this == ao) {
                return true;
            }
            // The exact-class test means a MutableStatement never equals another Statement
            // implementation, even one with the same four values.
            if ((ao == null) || (getClass() != ao.getClass())) {
                return false;
            }

            final MutableStatement athat = (MutableStatement) ao;

            return Objects.equal(this.mSubject, athat.mSubject) && Objects.equal(this.mPredicate, athat.mPredicate) && Objects.equal(this.mObject, athat.mObject) && Objects.equal(this.mContext, athat.mContext);
        }

        @Override
        public int hashCode() {
            // The hash follows the current fields, so it changes whenever a setter runs. An
            // instance placed in a hash collection must not be mutated there.
            return Objects.hashCode(this.mSubject, this.mPredicate, this.mObject, this.mContext);
        }

        @Override
        public Resource getContext() {
            return mContext;
        }

        @Override
        public Resource getSubject() {
            return mSubject;
        }

        @Override
        public URI getPredicate() {
            return mPredicate;
        }

        @Override
        public Value getObject() {
            return mObject;
        }

        public void setContext(Resource theContext) {
            mContext = theContext;
        }

        public void setObject(Value theObject) {
            mObject = theObject;
        }

        public void setPredicate(URI thePredicate) {
            mPredicate = thePredicate;
        }

        public void setSubject(Resource theSubject) {
            mSubject = theSubject;
        }
    }
}
