package com.selrobex.drasator.sesame;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.query.SesameQueryUtils;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.drasator.stark.io.SesameValues;
import com.drasator.stark.query.SelectQueryResult;

import info.aduna.iteration.CloseableIteratorIteration;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.openrdf.model.Graph;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.IRI;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.impl.SimpleNamespace;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.Query;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.Update;
import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.query.parser.QueryParserUtil;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.base.RepositoryConnectionBase;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A specialization of the Sesame RepositoryConnection interface for a repository that lives in a
 * Drasator instance.</p>
 */
public final class DrasatorRepositoryConnection extends RepositoryConnectionBase {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorRepositoryConnection.class);

	/**
	 * The threshold to start flushing pending updates after.
	 */
	private static final int THRESHOLD = 1000;

	/**
	 * The Drasator connection that holds the data.
	 */
	private final Connection mConnection;
	
	/**
	 * If set, we've started a new tx via begin()
	 */
	private boolean isInTx = false;

	/**
	 * The changes that will be applied to the underlying model. Held in memory so that they can be
	 * published as a batch.
	 */
	private final ChangeList<ConnectionChangeType, Graph> mPendingChanges = ChangeList.create();

	/**
	 * Keep track of the number of pending triples so that we can flush changes periodically.
	 */
	private int mPendingTriples = 0;

	/**
	 * Create a new connection, by wrapping a delegate connection.
	 * 
	 * @param repository the repository that created us.
	 * @param zeConn the delegate
	 */
	DrasatorRepositoryConnection(final DrasatorRepository repository,
	                            final Connection zeConn) {
		super(repository);
		
		mConnection = zeConn;

		// Set auto-commit to false as Sesame implements auto-commit, we will simply buffer them
		// however we want to and commit when commit is called on us.

		try {
			// TODO: This is stupid, we want a better way to do this
			setAutoCommit(false);
			rollback();
		}
		catch (RepositoryException e) {
			// ignore
		}

		// TODO Ignore invalid namespaces, there's no way to configure...
		setParserConfig(new ParserConfig());
	}

	/**
	 * @see com.selrobex.drasator.api.Connection#begin()
	 */
	public void begin() throws RepositoryException {
		try {
			// isInTx is set only after the delegate's begin succeeds, so a failed begin leaves the
			// connection outside a transaction.
			mConnection.begin();
			isInTx = true;
		} catch (DrasatorException e) {
			throw new RepositoryException(e);
		}
	}

	public boolean isActive() throws RepositoryException {
		// Reports only this object's flag, which begin sets and commit or rollback clears; the
		// delegate is not asked.
		return isInTx;
	}

	/**
	 * Add a new change to the list of pending changes to apply on commit, or according to how the
	 * Sesame API is used.
	 * 
	 * @param theChange
	 * @throws org.openrdf.repository.RepositoryException
	 */
	private void pushChange(final Change<ConnectionChangeType, Graph> theChange)
		throws RepositoryException {
		// Counts triples, not changes. For example, 995 pending plus a 10-triple graph gives 1005,
		// which is over 1000 and triggers a flush. A total of exactly 1000 does not.
		mPendingTriples += theChange.getChange().size();
		mPendingChanges.append(theChange);
		if (mPendingTriples > THRESHOLD) { // flush the changes
			// Outside a transaction applyChanges returns at once, so the buffer and counter keep
			// growing and this check runs again on every later push.
			applyChanges();
		}
	}

	/**
	 * Apply any uncommited changes to the underlying connection.
	 * 
	 * @throws org.openrdf.repository.RepositoryException
	 */
	void applyChanges() throws RepositoryException {
		
		try {
			// this method is called spuriously, to avoid an exception or no op, just ignore
			//   so clients don't have to worry about opening TX
			if (!isInTx)  {
				// Nothing is sent and nothing is cleared here; buffered changes wait until a call
				// made inside a transaction.
				return;
			}
			
			// Changes are replayed in the order they were appended, so adding and then removing
			// the same triple leaves it removed.
			for (Change<ConnectionChangeType, Graph> aChange : mPendingChanges) {

				if (aChange.getChangeType() == ConnectionChangeType.Add) {
					mConnection.add()
					           .graph(toStark(aChange.getChange()));
				}
				else {
					mConnection.remove()
					           .graph(toStark(aChange.getChange()));
				}
			}

			// Reset only after every change has been sent; if a DrasatorException stops the loop,
			// the list still holds every entry, including those already sent.
			mPendingTriples = 0;
			mPendingChanges.clear();
		}
		catch (DrasatorException e) {
			LOGGER.error("Update apply failure", e);
			throw new RepositoryException("There was a failure while applying updates to the remote database");
		}
	}

	@Override
	public void close() throws RepositoryException {
		try {
			// super.close() is in the finally block so the base class is closed even when closing
			// the delegate fails.
			mConnection.close();
		} catch (DrasatorException e) {
			throw new RepositoryException("There was an error while closing the connection", e);
		} finally {
			super.close();
		}
	}

	@Override
	protected void addWithoutCommit(final Resource theSubj, final IRI thePred,
			final Value theObj, final Resource... theContexts)
			throws RepositoryException {
		
		final Graph aGraph = Graphs.newGraph(Values.statement(theSubj, thePred, theObj));

		// With no contexts there is a single Add without a context; otherwise there is one Add per
		// listed context, and each counts toward the threshold.
		if (theContexts == null || theContexts.length == 0) {
			pushChange(Change.of(ConnectionChangeType.Add, aGraph));
		}
		else {
			for (Resource aCxt : theContexts) {
				pushChange(Change.of(ConnectionChangeType.Add, Graphs.withContext(aGraph, aCxt)));
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void removeWithoutCommit(final Resource theSubj, final IRI thePred,
			final Value theObj, final Resource... theContexts)
			throws RepositoryException {

		final Graph aGraph = Graphs.newGraph();

		// Resolves the pattern to concrete statements, with nulls acting as wildcards and inferred
		// statements included. getStatements applies pending changes first, so earlier adds in
		// this transaction can be matched.
		RepositoryResult<Statement> aResult = getStatements(theSubj, thePred, theObj, true, theContexts);

		while (aResult.hasNext()) {
			aGraph.add(aResult.next());
		}
		
		// Pushed even when nothing matched; an empty graph adds 0 to the triple count.
		pushChange(Change.of(ConnectionChangeType.Remove, aGraph));
	}

	@Override
	public Query prepareQuery(QueryLanguage theQueryLanguage, String theQuery,
			String theBase) throws RepositoryException,
			MalformedQueryException {

		// A non-SPARQL language gives IllegalArgumentException; a null language gives
		// NullPointerException from equals.
		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL),
		                            "Only SPARQL queries are supported");
		
		// A null or empty base falls back to the same base the constructor gives the parser
		// config.
		String aBase = Strings.isNullOrEmpty(theBase) ? "tag:drasator:api:" : theBase;
		// Parsed locally only to pick the query kind, and a MalformedQueryException is thrown here
		// before the server is contacted; the raw string is what gets sent.
		ParsedQuery aQuery = QueryParserUtil.parseQuery(theQueryLanguage, theQuery, aBase);

		try {
			if (aQuery instanceof ParsedTupleQuery) {
				return new DrasatorTupleQuery(this,
				                             mConnection.select(theQuery,
				                             aBase));
			}
			else if (aQuery instanceof ParsedGraphQuery) {
				return new DrasatorGraphQuery(this,
				                             mConnection.graph(theQuery,
				                             aBase));
			}
			else if (aQuery instanceof ParsedBooleanQuery) {
				return new DrasatorBooleanQuery(this,
				                               mConnection.ask(theQuery,
				                               aBase));
			}
		}
		catch (DrasatorException e) {
			LOGGER.error("Query creation error", e);
			throw new RepositoryException("There was an error while creating the query");
		}

		// Reached only when the parsed query is not a tuple, graph or boolean query.
		throw new UnsupportedOperationException("Unknown or unsupported query type");
	}

	@Override
	public TupleQuery prepareTupleQuery(QueryLanguage theQueryLanguage,
			String theQuery, String theBase) throws RepositoryException,
			MalformedQueryException {

		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL),
		                            "Only SPARQL queries are supported");

		try {
			return new DrasatorTupleQuery(this,
			                             mConnection.select(theQuery,
			                             Strings.isNullOrEmpty(theBase) ? "tag:drasator:api:" : theBase));
		}
		catch (DrasatorException e) {
			LOGGER.error("Error creating tuple query", e);
			throw new RepositoryException("There was an error while creating the Tuple query");
		}
	}

	@Override
	public GraphQuery prepareGraphQuery(QueryLanguage theQueryLanguage, String theQuery,
			String theBase) throws RepositoryException,
			MalformedQueryException {

		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL),
		                            "Only SPARQL queries are supported");

		try {
			return new DrasatorGraphQuery(this,
			                             mConnection.graph(theQuery,
			                             Strings.isNullOrEmpty(theBase) ? "tag:drasator:api:" : theBase));
		}
		catch (DrasatorException e) {
			LOGGER.error("Error creating graph query", e);
			throw new RepositoryException("There was an error while creating the graph query");
		}
	}

	@Override
	public BooleanQuery prepareBooleanQuery(QueryLanguage theQueryLanguage, String theQuery,
			String theBase) throws RepositoryException,
			MalformedQueryException {

		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL),
		                            "Only SPARQL queries are supported");

		try {
			return new DrasatorBooleanQuery(this,
			                               mConnection.ask(theQuery,
			                               Strings.isNullOrEmpty(theBase) ? "tag:drasator:api:" : theBase));
		}
		catch (DrasatorException e) {
			LOGGER.error("Error creating boolean query", e);
			throw new RepositoryException("There was an error while creating the boolean query");
		}
	}

	@Override
	public Update prepareUpdate(final QueryLanguage theQueryLanguage,
	                            final String theQuery,
	                            final String theBase) 
	
			throws RepositoryException, MalformedQueryException {

		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL),
		                            "Only SPARQL queries are supported");

		try {
			return new DrasatorUpdateQuery(this,
			                              mConnection.update(theQuery,
			                              Strings.isNullOrEmpty(theBase) ? "tag:drasator:api:" : theBase));
		}
		catch (DrasatorException e) {
			LOGGER.error("Error creating boolean query", e);
			throw new RepositoryException("There was an error while creating the boolean query");
		}
	}

	@Override
	public RepositoryResult<Resource> getContextIDs() throws RepositoryException {
		// Lists only named graphs holding at least one triple; the default graph is never
		// returned.
		final String aQuery = "select distinct ?g where { graph ?g {?s ?p ?o. } }";

		try {
			// we need to first apply any pending changes so they are visible
			applyChanges();

			// The graph names are read into memory, so the query result is closed before this returns.
			final List<Resource> aContexts = Lists.newArrayList();
			try (SelectQueryResult aResult = mConnection.select(aQuery).execute()) {
				while (aResult.hasNext()) {
					aContexts.add((Resource) SesameValues.toSesame(aResult.next().get("g")));
				}
			}

			return new RepositoryResult<Resource>(new CloseableIteratorIteration<Resource, RepositoryException>(aContexts.iterator()));
		}
		catch (Exception e) {
			// Any failure, including one from applyChanges, is wrapped with its cause kept.
			throw new RepositoryException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public RepositoryResult<Statement> getStatements(final Resource theSubj,
			final IRI thePred, final Value theObj,
			final boolean theIncludeInferred, final Resource... theContexts)
			throws RepositoryException {

		try {
			// we need to first apply any pending changes so they are visible
			applyChanges();

			// No contexts means every graph, via Contexts.ALL. Inference uses the connection's
			// reasoning type only when theIncludeInferred is true.
			final boolean aReasoning = theIncludeInferred && mConnection.isReasoningEnabled();
			final com.drasator.stark.Resource aSubj = (com.drasator.stark.Resource) SesameValues.fromSesame(theSubj);
			final com.drasator.stark.IRI aPred = (com.drasator.stark.IRI) SesameValues.fromSesame(thePred);
			final com.drasator.stark.Value aObj = SesameValues.fromSesame(theObj);

			final List<com.drasator.stark.Resource> aContexts = Lists.newArrayList();
			if (theContexts == null || theContexts.length == 0) {
				aContexts.add(Contexts.ALL);
			}
			else {
				for (Resource aCxt : theContexts) {
					aContexts.add((com.drasator.stark.Resource) SesameValues.fromSesame(aCxt));
				}
			}

			final List<Statement> aStatements = Lists.newArrayList();
			for (com.drasator.stark.Resource aCxt : aContexts) {
				try (Stream<com.drasator.stark.Statement> aFound = mConnection.get().reasoning(aReasoning).statements(aSubj, aPred, aObj, aCxt)) {
					aFound.map(SesameValues::toSesame).forEach(aStatements::add);
				}
			}

			return new RepositoryResult<Statement>(new CloseableIteratorIteration<Statement, RepositoryException>(aStatements.iterator()));
		}
		catch (DrasatorException e) {
			LOGGER.error("Get statements failure", e);
			throw new RepositoryException("There was an error while getting statements");
		}
	}

	@Override
	public void exportStatements(final Resource theSubj, final IRI thePred,
			final Value theObj, final boolean theIncludeInferred,
			final RDFHandler theRDFHandler, final Resource... theContexts)
			throws RepositoryException, RDFHandlerException {

		// Namespaces go to the handler before any statement. Each result is closed even if the
		// handler throws, and endRDF is reached only when nothing threw.
		theRDFHandler.startRDF();

		final RepositoryResult<Namespace> namespaces = getNamespaces();

		try {
			while (namespaces.hasNext()) {
				final Namespace ns = namespaces.next();
				theRDFHandler.handleNamespace(ns.getPrefix(), ns.getName());
			}
		}
		finally {
			namespaces.close();
		}

		final RepositoryResult<Statement> statements = getStatements(theSubj, thePred, theObj, theIncludeInferred, theContexts);

		try {
			while (statements.hasNext()) {
				theRDFHandler.handleStatement(statements.next());
			}
		}
		finally {
			statements.close();
		}

		theRDFHandler.endRDF();
	}

	@Override
	public long size(final Resource... theContexts) throws RepositoryException {
		if (theContexts == null || theContexts.length == 0) {
			try {
				// we need to first apply any pending changes so they are visible
				applyChanges();

				// pending changes are applied before counting, here and in the per-context branch below
				return mConnection.size();
			}
			catch (DrasatorException e) {
				LOGGER.error("Size failed", e);
				throw new RepositoryException("There was a failure determining the size of the database");
			}
		}

		// count each requested context with its own query and sum the results
		final String aQueryTemplate = "select distinct (count(?g) as ?size) where { graph ?g { ?s ?p ?o. } . filter(?g = %s) }";

		long aSize = 0;
		try {
			applyChanges();
			for (Resource aContext : theContexts) {
				// a null context is the default graph, which no named graph ?g matches
				if (aContext == null) {
					try (Stream<com.drasator.stark.Statement> aFound = mConnection.get().context(Contexts.DEFAULT).statements()) {
						aSize += aFound.count();
					}
					continue;
				}
				// Counts the triples in the graph equal to the given context, one query per
				// context. For example, 3 triples in A and 5 in B give 8.
				try (SelectQueryResult aResult = mConnection.select(String.format(aQueryTemplate, SesameQueryUtils.getARQSPARQLQueryString(aContext)))
				                                            .execute()) {
					// A missing row or a missing size binding adds 0 for that context.
					if (aResult.hasNext()) {
						final java.util.Optional<com.drasator.stark.Literal> aCount = aResult.next().literal("size");
						if (aCount.isPresent()) {
							aSize += com.drasator.stark.Literal.longValue(aCount.get());
						}
					}
				}
			}
		}
		catch (DrasatorException e) {
			throw new RepositoryException("There was a failure determining the size of the database");
		}

		return aSize;
	}

	@Override
	public void commit() throws RepositoryException {
		
		// allow client to call commit without throwing fatal exception client must call begin
		//  otherwise, how can you write reasonable code
		if (!isInTx) {
			// Outside a transaction commit does nothing, and buffered changes stay pending.
			return;
		}

		try {
			// Pending changes are sent before the commit so they become part of this transaction.
			applyChanges();

			mConnection.commit();
		}
		catch (DrasatorException e) {
			LOGGER.error("Commit failed", e);
			throw new RepositoryException("The commit failed");
		} finally {
			// Cleared even when the commit fails, so a later commit or rollback returns at once
			// until begin is called again.
			isInTx = false;
		}
	}

	@Override
	public void rollback() throws RepositoryException {
		// allow client to call rollback without throwing fatal exception client must call begin
		//  otherwise, how can you write reasonable code
		if (!isInTx) {
			return;
		}

		try {
			// the delegate's transaction is rolled back, and the changes not yet sent are dropped
			mConnection.rollback();
			mPendingChanges.clear();
			mPendingTriples = 0;
		}
		catch (DrasatorException e) {
			LOGGER.error("rollback failed", e);

			throw new RepositoryException("The rollback failed");
		} finally {
			isInTx = false;
		}
	}

	@Override
	public RepositoryResult<Namespace> getNamespaces() throws RepositoryException {
		try {
			final List<Namespace> aNamespaces = Lists.newArrayList();
			for (com.drasator.stark.Namespace aNS : mConnection.namespaces()) {
				aNamespaces.add(new SimpleNamespace(aNS.prefix(), aNS.iri()));
			}
			return new RepositoryResult<Namespace>(new CloseableIteratorIteration<Namespace, RepositoryException>(aNamespaces.iterator()));
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error getting the namespaces", e);
			throw new RepositoryException("There was an error getting the namespaces");
		}
	}

	@Override
	public String getNamespace(final String thePrefix) throws RepositoryException {

		try {
			NamespacesInfo aNamespaces = mConnection.namespaces();
	
			Iterator<com.drasator.stark.Namespace> aIterator = aNamespaces.iterator();
	
			// A linear scan that returns the first prefix that is equal. It returns null when
			// there is no match, and a null prefix never matches.
			while(aIterator.hasNext()) {
				com.drasator.stark.Namespace aNS = aIterator.next();
	
				if (aNS.prefix().equals(thePrefix)) {
					return aNS.iri();
				}
			}
	
			return null;
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error getting the namespace", e);
			throw new RepositoryException("There was an error getting the namespace");
		}
	}

	@Override
	public void setNamespace(final String thePrefix, final String theNS) throws RepositoryException {
		try {
			mConnection.namespaces().add(thePrefix, theNS);
		}
		catch (Exception e) {
			LOGGER.error("There was an error adding the namespace", e);
			throw new RepositoryException("There was an error adding the namespace");
		}
	}

	@Override
	public void removeNamespace(final String thePrefix) throws RepositoryException {
		try {
			mConnection.namespaces().remove(thePrefix);
		}
		catch (Exception e) {
			LOGGER.error("Namespace remove error", e);
			throw new RepositoryException("There was an error removing the namespace");
		}
	}

	@Override
	public void clearNamespaces() throws RepositoryException {
		try {
			NamespacesInfo aNamespaces = mConnection.namespaces();

			// The prefixes are collected first, so the namespaces are not changed while read.
			final List<String> aPrefixes = Lists.newArrayList();
			for (com.drasator.stark.Namespace aNS : aNamespaces) {
				aPrefixes.add(aNS.prefix());
			}
			for (String aPrefix : aPrefixes) {
				aNamespaces.remove(aPrefix);
			}
		}
		catch (Exception e) {
			LOGGER.error("Namespace clear error", e);
			throw new RepositoryException("There was an error clearing the namespaces");
		}
	}

	/**
	 * The given Sesame statements as Drasator statements
	 */
	private static List<com.drasator.stark.Statement> toStark(final Collection<Statement> theStatements) {
		final List<com.drasator.stark.Statement> aStatements = Lists.newArrayListWithExpectedSize(theStatements.size());
		for (Statement aStmt : theStatements) {
			aStatements.add(SesameValues.fromSesame(aStmt));
		}
		return aStatements;
	}
}
