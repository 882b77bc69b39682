/*
 * Base for update operators that act on whole graphs. It holds a silent flag, a source graph and a
 * destination graph, and offers helpers built on parameterised SPARQL queries run through
 * mQueryFactory: checks that a graph does or does not exist, a lookup of all statements in a
 * graph, and a statement source over the source graph. Contexts.defaultToNull turns the default
 * graph into null before lookups, so a null context means the default graph throughout. When
 * silent, the existence checks never fail; otherwise a failed check raises an OperatorException.
 * listContexts reads graph identifiers directly from the index and maps them back to resources
 * through the dictionary.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.Optionals;
import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.query.GraphQueryResultIteration;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.update.GraphUpdateOperator;

import info.aduna.iteration.CloseableIteration;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;

/**
 * <p>A generic {@link com.selrobex.drasator.plan.eval.operator.update.GraphUpdateOperator} which stores common logic for source/desintation graphs and provides various
 * convenience methods, such as performing a SPARQL query over the graph.</p>
 *
 */

abstract class AbstractGraphUpdateOperator extends AbstractUpdateOperator implements GraphUpdateOperator {

	protected static final boolean STRICT = true;

	private final boolean mSilent;
	protected final Resource mSourceGraph;
	protected final Resource mDestGraph;

	/**
	 * ?g is supplied as a parameter, so this asks whether the given graph holds at least one
	 * statement.
	 */
	private static final String QUERY_CONTEXT_EXISTS = "ask { graph ?g { ?s ?p ?o } }";
	/**
	 * Used when the context is null, that is, for the default graph.
	 */
	private static final String QUERY_FIND_DEFAULT = "construct { ?s ?p ?o } where { ?s ?p ?o }";
	/**
	 * Used for a named graph, with ?g bound to the context passed to find.
	 */
	private static final String QUERY_FIND_NG = "construct { ?s ?p ?o } where { graph ?g { ?s ?p ?o } }";

	public AbstractGraphUpdateOperator(ExecutionContext theConn, final boolean theSilent, Resource theSourceGraph, Resource theDestGraph) {
		super(theConn);
		mSilent = theSilent;
		mSourceGraph = theSourceGraph;
		mDestGraph = theDestGraph;
	}

	/**
	 * Throws only when the operator is not silent and the source graph holds no statements; a
	 * query failure is rethrown as OperatorException.
	 */
	protected void assertSourceExists() throws OperatorException {
		try {
			final boolean aSrcExists = contextExists(Contexts.defaultToNull(mSourceGraph));

			if (!isSilent() && !aSrcExists) {
				contextExists(Contexts.defaultToNull(mSourceGraph));
				throw new OperatorException(String.format("Source graph %s does not exist, cannot proceed with update.", mSourceGraph));
			}
		} catch (QueryEvaluationException e) {
			throw new OperatorException(e);
		}
	}

	/**
	 * The inverse check: throws only when the operator is not silent and the source graph already
	 * holds statements.
	 */
	protected void assertSourceNotExists() throws OperatorException {
		try {
			final boolean aSrcExists = contextExists(Contexts.defaultToNull(mSourceGraph));

			if (!isSilent() && aSrcExists) {
				throw new OperatorException(String.format("Source graph %s exists, cannot proceed with update.", mSourceGraph));
			}
		} catch (QueryEvaluationException e) {
			throw new OperatorException(e);
		}
	}

	@Override
	public final boolean isSilent() {
		return mSilent;
	}

	@Override
	public final Resource getDestinationGraph() {
		return mDestGraph;
	}

	@Override
	public final Resource getSourceGraph() {
		return mSourceGraph;
	}

	/**
	 * Convert the source graph that this operator cares about into an iteration of triples
	 */
	protected StatementSource update() {
		// Each call to iteration runs a new find over every statement of the source graph and
		// passes the destination graph, mapped from default to null, to GraphQueryResultIteration
		// along with the results.
		return new AbstractStatementSource() {
			@Override
			public StatementIteration iteration() throws IOException {
				try {
					return new GraphQueryResultIteration(find(null, null, null, Contexts.defaultToNull(mSourceGraph)), Contexts.defaultToNull(mDestGraph));
				} catch (QueryEvaluationException e) {
					// Query failures are wrapped in IOException because that is the only checked
					// exception iteration is declared to throw.
					throw new IOException(e);
				}
			}

			@Override
			public void close() throws IOException {

			}
		};
	}

	/**
	 * Returns an iteration over the graphs in the index
	 *
	 * @throws com.selrobex.drasator.plan.eval.operator.OperatorException
	 */
	public Iteration<Resource, Exception> listContexts() throws OperatorException {
		// Fails with an OperatorException carrying this message when the connection cannot be
		// viewed as an IndexConnection.
		final IndexConnection aConn = Optionals.require(getConnectionToIndex().as(IndexConnection.class), OperatorException.class, "Must have a connection to the index");
		final IndexReader aReader = aConn.getReader();

		return new AbstractIteration<Resource, Exception>() {

			// Walks the context index entries one by one; each entry carries a numeric context id.
			private final Iterator<ContextCount> mIter = aReader.getContextIndex().iterator();

			@Override
			protected Resource computeNext() throws Exception {
				while (mIter.hasNext()) {
					long aContext = mIter.next().getContext();
					// Entries whose id is -1 are passed over and never looked up in the
					// dictionary.
					if (aContext != -1L) {
						// The id is turned back into an RDF value through the reader's mappings
						// and cast to Resource.
						return (Resource) aReader.getMappings().getValue(aContext);
					}
				}

				// Signals the end of the iteration once the context index is exhausted.
				return endOfData();
			}

			@Override
			public void close() throws Exception {
				// Closing the iteration closes the reader obtained above, so callers must close it
				// to release that reader.
				aReader.close();
			}
		};
	}

	/**
	 * Perform a SPARQL query to determine if a graph exists
	 *
	 * @throws QueryEvaluationException
	 */
	public boolean contextExists(Resource theResource) throws QueryEvaluationException {
		try {
			// null context is a virtual graph that exists
			if (theResource == null || Contexts.isDefaultGraph(theResource)) {
				return true;
			}

			// For the NAMED marker, null is passed for ?g instead of the marker itself; otherwise
			// ?g is bound to the resource. The single ASK result is unwrapped as a Boolean.
			return (Boolean) AdunaIterations.singleResult((CloseableIteration) mQueryFactory.ask(QUERY_CONTEXT_EXISTS, "tag:drasator:api:")
			                                                       .parameter("g", Contexts.NAMED.equals(theResource) ? null : theResource)
			                                                       .execute()).get();
		} catch (MalformedQueryException e) {
			// Both query strings are constants, so a parse failure cannot come from the caller's
			// input.
			throw new AssertionError();
		}
	}

	/**
	 * Find all statements in the specified graph.
	 *
	 * @return an iteration over all matching statements
	 * @throws QueryEvaluationException
	 */
	public GraphQueryResult find(Resource theSubject, URI thePredicate, Value theObject, Resource theContext) throws QueryEvaluationException {
		try {
			// The null context selects the default-graph query; any other context selects the
			// named-graph query with ?g bound to it. The subject, predicate and object are passed
			// through as parameters in both cases.
			if (theContext == null) {
				return mQueryFactory.graph(QUERY_FIND_DEFAULT, "tag:drasator:api:")
				                         .parameter("s", theSubject)
				                         .parameter("p", thePredicate)
				                         .parameter("o", theObject)
				                         .execute();
			} else {
				return mQueryFactory.graph(QUERY_FIND_NG, "tag:drasator:api:")
				                         .parameter("s", theSubject)
				                         .parameter("p", thePredicate)
				                         .parameter("o", theObject)
				                         .parameter("g", theContext)
				                         .execute();
			}
		} catch (MalformedQueryException e) {
			throw new AssertionError();
		}
	}
}
