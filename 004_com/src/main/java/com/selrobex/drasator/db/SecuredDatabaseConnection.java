/*
 * Wraps another DatabaseConnection and applies a GraphFilter's per-named-graph READ and WRITE
 * rights. Queries are built by a query factory that is given the filter and this wrapper. Exports
 * are filtered statement by statement with the read check. Add and remove check every statement
 * with the write check before anything reaches the delegate. The clear operations build a probe
 * statement for each graph so the same two predicates can judge them. Both predicates look only at
 * a statement's context, so each decision is per named graph.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.DefaultStatementIterator;
import com.selrobex.common.rdf.impl.FilteredStatementSource;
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
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.TupleQueryResult;

/**
 * DatabaseConnection implementation which enforces the named graph read and write restrictions of a {@link GraphFilter}
 * on queries, exports and modifications.
 */
public final class SecuredDatabaseConnection extends DelegatingDatabaseConnection {

	/**
	 * Passes a statement when the filter grants READ on its context; subject, predicate and object
	 * are ignored.
	 */
	private final Predicate<Statement> mStmtReadPredicate;
	/**
	 * Passes a statement when the filter grants WRITE on its context; checked before add, remove,
	 * clearContext and clearAll reach the delegate.
	 */
	private final Predicate<Statement> mStmtWritePredicate;
	/**
	 * Built once in the constructor with the filter and this wrapper, not the delegate, as its
	 * connection.
	 */
	private final QueryFactory mQueryFactory;

	public SecuredDatabaseConnection(final DatabaseConnection theConn, final GraphFilter theFilter, final FunctionRegistry theFunctionRegistry, final ServiceRegistry theServiceRegistry) {
		super(theConn);
		Preconditions.checkNotNull(theFilter);

		mQueryFactory = new DefaultQueryFactory(this, theFunctionRegistry, theServiceRegistry, theFilter, theConn.getConnectionProperties(), theConn.getMemoryContext());
		mStmtReadPredicate = (input) -> theFilter.canAccess(ActionType.READ, input.getContext());
		mStmtWritePredicate = (input) -> theFilter.canAccess(ActionType.WRITE, input.getContext());
	}

	@Override
	public <T> Optional<T> as(Class<T> theType) {
		assertOpen();
		// Requests for this type are answered with nothing and never reach the delegate.
		if (ConnectableIndexRWConnection.class.isAssignableFrom(theType)) {
			return Optional.empty();
		}
		else if (theType.isInstance(this)) {
			// When this wrapper is itself of the requested type, the wrapper is returned and the
			// request is not passed to super.as, so callers keep the secured view.
			return Optional.of(theType.cast(this));
		}
		else {
			return super.as(theType);
		}
	}

	@Override
	public <T> Query<T> createQuery(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		assertOpen();
		// Query creation in this and the following methods goes to mQueryFactory, never to the
		// delegate's own query methods.
		return mQueryFactory.createQuery(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<BooleanQueryResult> ask(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		assertOpen();
		return mQueryFactory.ask(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<TupleQueryResult> select(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		assertOpen();
		return mQueryFactory.select(theQuery, theBaseURI);
	}

	@Override
	public IndexQuery<GraphQueryResult> graph(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		assertOpen();
		return mQueryFactory.graph(theQuery, theBaseURI);
	}

	@Override
	public UpdateQuery update(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		assertOpen();
		return mQueryFactory.update(theQuery, theBaseURI);
	}

	@Override
	public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs) throws DrasatorException {
		Optional<StatementSource> aResult = super.export(theNamedGraphs);
		// An empty result from the delegate passes through; a present source is wrapped so only
		// readable statements come out.
		return aResult.isPresent() ? Optional.of(filter(aResult.get(), mStmtReadPredicate)) : aResult;
	}

	@Override
	public void add(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		// The whole source is scanned before the delegate is called, so one unwritable statement
		// rejects the source and nothing is added. statements() is called again by the delegate,
		// so the source must allow more than one pass.
		try (StatementIterator aIter = theSource.statements()) {
			while (aIter.hasNext()) {
				if (!mStmtWritePredicate.test(aIter.next())) {
					throw new DrasatorSecurityException("User does not have access to one or more named graphs");
				}
			}
		}
		catch (Exception e) {
			// The catch also receives the security exception thrown above and rethrows it
			// unchanged, as it does a DatabaseException; any other failure, such as one from
			// closing the iterator, is wrapped in a DatabaseException.
			Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
			Throwables.propagateIfInstanceOf(e, DatabaseException.class);

			throw new DatabaseException(e);
		}

		delegate().add(theSource);
	}

	@Override
	public void remove(final StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		// Same all-or-nothing write check as add, done before any statement is removed.
		try (StatementIterator aIter = theSource.statements()) {
			while (aIter.hasNext()) {
				if (!mStmtWritePredicate.test(aIter.next())) {
					throw new DrasatorSecurityException("User does not have access to one or more named graphs");
				}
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
	public void clearContext(final Resource theResource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		// The resource fills every slot of a probe statement so the context-only write predicate
		// can judge it. It is cast to IRI for the predicate slot, so theResource must be an IRI.
		Statement testStatement = Values.statement(theResource, (IRI) theResource, theResource, theResource);
		if (mStmtWritePredicate.test(testStatement)) {
			delegate().clearContext(theResource);
		}
		else {
			throw new DrasatorSecurityException("User does not have access to one or more named graphs");
		}
	}

	@Override
	public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		// The reader comes from the delegate's IndexConnection. The Optional is unwrapped with
		// get(), so a delegate without one fails here.
		final IndexReader aReader = (IndexReader) delegate().as(IndexConnection.class).get().getReader();

		Statement testStatement;
		boolean aFiltered = false;
		// Visits each context id in the index, checking write rights for all of them before
		// anything is removed.
		SkippingIterator<ContextCount> aContextIter = aReader.getContextIndex().iterator();
		while (aContextIter.hasNext()) {
			final ContextCount aCnt = aContextIter.next();
			// -1 is the id of the default context, which has no mapped value
			if (aCnt.getContext() == -1) {
				// A null context in the probe statement stands for the default graph.
				testStatement = Values.statement(Contexts.DEFAULT, Contexts.DEFAULT, Contexts.DEFAULT, null);
			}
			else {
				// Turns a non-default context id into its value through the reader's mapping
				// dictionary.
				Resource theResource = (Resource) aReader.getMappings().getValue(aCnt.getContext());
				testStatement = Values.statement(theResource, (IRI) theResource, theResource, theResource);
			}

			if (!mStmtWritePredicate.test(testStatement)) {
				// One unwritable graph aborts the whole clear before any data is removed.
				throw new DrasatorSecurityException("User does not have access to one or more named graphs");
			}

			// Becomes true once any context fails the read predicate.
			aFiltered |= !mStmtReadPredicate.test(testStatement);
		}

		// If every context passed the read check, the delegate clears everything; otherwise only
		// statements passing the read predicate are removed.
		if (!aFiltered) {
			delegate().clearAll();
		}
		else {
			// Statements come from an index order chosen with SPOC as the preferred order. The
			// source below wraps this single iterator, so it can be consumed only once.
			final Iterator<Statement> aStatements = Indexes.statements(aReader.getMappings(), IteratorBuilder.create(aReader, IndexOrders.selectOrder(aReader, IndexOrder.SPOC)).context(-2L).iterator());
			StatementSource aReadStmtSource = new AbstractStatementSource() {
				@Override
				public StatementIterator statements() {
					return new DefaultStatementIterator(aStatements);
				}
			};
			// Only statements from readable graphs are removed; statements in write-only graphs
			// stay.
			delegate().remove(filter(aReadStmtSource, mStmtReadPredicate));
		}
	}

	@Override
	public boolean equals(final Object theOther) {
		if (theOther instanceof SecuredDatabaseConnection) {
			SecuredDatabaseConnection aFilteredConn = (SecuredDatabaseConnection) theOther;
			// Each constructor call creates new predicate lambdas, which compare by identity, so
			// two wrappers built separately over the same delegate and filter are not equal.
			return Objects.equals(aFilteredConn.mStmtReadPredicate, mStmtReadPredicate) && Objects.equals(aFilteredConn.mStmtWritePredicate, mStmtWritePredicate) && Objects.equals(aFilteredConn.delegate(), delegate());
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares.
		return Objects.hash(delegate(), mStmtReadPredicate, mStmtWritePredicate);
	}

	private StatementSource filter(final StatementSource theSource, final Predicate<Statement> theFilter) {
		// Quad sources get a wrapper that also filters their quad iterator. It takes a reader
		// obtained through this wrapper's as(IndexConnection.class), and that reader is closed
		// when the wrapper is closed.
		if (theSource instanceof QuadSource) {
			return new FilteredStatementQuadSource((IndexReader) as(IndexConnection.class).get().getReader(), theSource, theFilter);
		}
		else {
			return StatementSources.filter(theSource, theFilter);
		}
	}

	/**
	 * Statement whose parts can be changed in place, so one instance can be reused as the probe
	 * for every quad instead of allocating one per quad. The context is null until set.
	 */
	private static final class MutableStatement implements Statement {

		private Resource mContext;
		private Resource mSubject;
		private IRI mPredicate;
		private Value mObject;

		MutableStatement(final Resource theSubject, final IRI thePredicate, final Value theObject) {
			mSubject = theSubject;
			mPredicate = thePredicate;
			mObject = theObject;
		}

		public boolean equals(final Object ao) {
			if (this == ao) return true;
			if (ao == null || getClass() != ao.getClass()) return false;

			MutableStatement athat = (MutableStatement) ao;

			return Objects.equals(mSubject, athat.mSubject) && Objects.equals(mPredicate, athat.mPredicate) && Objects.equals(mObject, athat.mObject) && Objects.equals(mContext, athat.mContext);
		}

		public int hashCode() {
			return Objects.hash(mSubject, mPredicate, mObject, mContext);
		}

		public Resource getContext() {
			return mContext;
		}

		public Resource getSubject() {
			return mSubject;
		}

		public IRI getPredicate() {
			return mPredicate;
		}

		public Value getObject() {
			return mObject;
		}

		public void setContext(final Resource theContext) {
			mContext = theContext;
		}

		public void setObject(final Value theObject) {
			mObject = theObject;
		}

		public void setPredicate(final IRI thePredicate) {
			mPredicate = thePredicate;
		}

		public void setSubject(final Resource theSubject) {
			mSubject = theSubject;
		}
	}

	/**
	 * Exposes both views of a source: the statement view is filtered by FilteredStatementSource,
	 * and the quad view is filtered here by context only.
	 */
	private static final class FilteredStatementQuadSource<T extends StatementSource & QuadSource> extends FilteredStatementSource implements StatementSource, QuadSource {

		private final T mSource;
		private final IndexReader mReader;
		private final MappingDictionary mDict;

		FilteredStatementQuadSource(final IndexReader theReader, final T theSource, final Predicate<Statement> theFilter) {
			super(theSource, theFilter);
			mSource = theSource;
			mReader = theReader;
			mDict = mReader.getMappings();
		}

		@Override
		public CloseableIterator<Quad> iterator() {
			CloseableIterator<Quad> aIter = ((QuadSource) mSource).iterator();
			// One probe per iterator call; only its context changes, while subject, predicate and
			// object stay at the placeholder values, which the context-only predicates ignore.
			final MutableStatement mStmt = new MutableStatement(Contexts.DEFAULT, Contexts.DEFAULT, Contexts.DEFAULT);
			return CloseableIterator.filter(aIter, aQuad -> {
				// A quad with no context is judged as the default graph; otherwise its context id
				// is resolved through the mapping dictionary.
				if (aQuad.hasContext()) {
					final Resource aRes = (Resource) mDict.getValue(aQuad.getContext());
					mStmt.setContext(aRes);
				}
				else {
					mStmt.setContext(Contexts.DEFAULT);
				}
				// mFilter is the predicate given to the superclass constructor, normally the
				// connection's read predicate.
				return mFilter.test(mStmt);
			});
		}

		@Override
		public void close() throws IOException {
			// The reader is always closed, and an IOException from super.close() is rethrown.
			try {
				super.close();
			}
			finally {
				IndexUtils.closeQuietly(mReader);
			}
		}
	}


}
