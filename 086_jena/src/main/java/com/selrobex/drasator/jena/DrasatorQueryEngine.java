/*
 * Answers Jena ARQ queries by sending their text to the connection of a DrasatorDatasetGraph and
 * wrapping the results as a Jena plan. getPlan picks the path by query type. Select results stream
 * through QIteratorImpl. An ask becomes one empty binding or none. Construct and describe text is
 * rewritten into a select * before it runs. Each query first gets the caller's start binding as
 * parameters through bound. register and unregister add and remove the one static factory in
 * Jena's QueryEngineRegistry.
 */
package com.selrobex.drasator.jena;

import com.selrobex.drasator.DrasatorException;
import org.apache.jena.query.Query;
import org.apache.jena.sparql.ARQException;
import org.apache.jena.sparql.algebra.Op;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.Var;
import org.apache.jena.sparql.engine.Plan;
import org.apache.jena.sparql.engine.PlanBase;
import org.apache.jena.sparql.engine.QueryEngineFactory;
import org.apache.jena.sparql.engine.QueryEngineRegistry;
import org.apache.jena.sparql.engine.QueryIterator;
import org.apache.jena.sparql.engine.binding.Binding;
import org.apache.jena.sparql.engine.binding.BindingFactory;
import org.apache.jena.sparql.engine.binding.BindingHashMap;
import org.apache.jena.sparql.engine.binding.BindingMap;
import org.apache.jena.sparql.engine.iterator.QueryIterNullIterator;
import org.apache.jena.sparql.engine.iterator.QueryIterSingleton;
import org.apache.jena.sparql.engine.iterator.QueryIteratorBase;
import org.apache.jena.sparql.engine.main.QueryEngineMainQuad;
import org.apache.jena.sparql.serializer.SerializationContext;
import org.apache.jena.sparql.util.Context;

import org.apache.jena.atlas.io.IndentedWriter;
import org.apache.jena.atlas.lib.Closeable;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

class DrasatorQueryEngine extends QueryEngineMainQuad {
	
	private DrasatorDatasetGraph graph;
	private Query mQuery;
	/**
	 * A single shared instance, so removeFactory in unregister removes exactly the object that
	 * register added.
	 */
	private static QueryEngineFactory factory = new DrasatorJenaQueryEngineFactory();
	private final Dataset mDataset;

	DrasatorQueryEngine(Query query, DrasatorDatasetGraph theDatasetGraph, Binding binding, Context context) {
		super(query, theDatasetGraph, binding, context);
		mQuery = query;
		graph = theDatasetGraph;
		// Taken once here and applied to every query that getPlan sends.
		mDataset = theDatasetGraph.getDataset();
	}
	
	public static QueryEngineFactory getFactory() {
		return factory;
	}

	public static void register() {
		QueryEngineRegistry.addFactory(factory);
	}

	public static void unregister() {
		QueryEngineRegistry.removeFactory(factory);
	}
	
	@Override
	protected Op modifyOp(Op theOp) {
		return theOp;
	}
	
	@Override
	public QueryIterator eval(Op theOp, DatasetGraph theDatasetGraph, Binding theBinding,
			Context theContext) {
		return null;
	}
	
	@Override
	public Plan getPlan() {
		try {
			final QueryIterator iter;
			if (mQuery.isSelectType()) {
				// The query runs now, but its rows are turned into Jena bindings only as the
				// iterator is read.
				iter = new QIteratorImpl(bound(graph.getConnection().select(mQuery.toString())).dataset(mDataset).execute());
			} else if (mQuery.isAskType()) {
				boolean result = bound(graph.getConnection().ask(mQuery.toString())).dataset(mDataset).execute();
				if (result) {
					// A true answer is one empty row and a false answer is no rows, which is how
					// Jena reads an ask result from an iterator.
					iter = QueryIterSingleton.create(BindingFactory.create(), null);
				} else {
					iter = new QueryIterNullIterator(null);
				}
			} else if (mQuery.isConstructType() || mQuery.isDescribeType()) {
				// 'construct' and 'describe' queries are simply rewritten into a 'select *'
				String lQueryStr = mQuery.toString();
				if(mQuery.isConstructType()) {
					// Replaces the template block, up to its matching closing brace, with
					// "select *", so the rows that come back are variable bindings, not triples.
					lQueryStr = constructToSelect(lQueryStr);
				} else {
					// The keyword starts its line, not "describe" inside an earlier prefix IRI.
					lQueryStr = lQueryStr.replaceFirst("(?im)^describe([\\s]*)(.*)(from([\\s]*)(.*))?(where([\\s]*)\\{[^}]*\\})?", "select *");
				}
				// Rewritten queries return variable bindings, not triples.
				iter = new QIteratorImpl(bound(graph.getConnection().select(lQueryStr)).dataset(mDataset).execute());
			} else {
				throw new ARQException("Unknown or unsupported query type");
			}

			// The iterator above is already executing, so iteratorOnce hands back that same object
			// rather than starting a new run.
			return new PlanBase(null, iter) {
				@Override
				protected QueryIterator iteratorOnce() {
					return iter;
				}
			};
		}
		catch (DrasatorException e) {
			// Drasator failures surface to Jena callers as ARQException.
			throw new ARQException(e);
		}
	}

	/**
	 * Example: "CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o }" matches at CONSTRUCT with group 1 on
	 * '{'. Depth goes to 1 there and back to 0 at the template's '}', which gives "select * WHERE
	 * { ?s ?p ?o }".
	 */
	private static String constructToSelect(String theQuery) {
		// The keyword, not "construct" inside an earlier prefix IRI such as <http://ex.org/construction#>.
		java.util.regex.Matcher aMatcher = java.util.regex.Pattern.compile("(?i)\\bconstruct\\s*(\\{|where\\b)").matcher(theQuery);
		if (!aMatcher.find()) {
			// No construct keyword found, so the text passes through as is.
			return theQuery;
		}
		int aStart = aMatcher.start();
		int aPos = aMatcher.start(1);
		if (theQuery.charAt(aPos) != '{') {
			// Short form (CONSTRUCT WHERE): only the keyword is replaced.
			return theQuery.substring(0, aStart) + "select *" + theQuery.substring(aStart + "construct".length());
		}
		int aDepth = 0;
		// Nested braces inside the template raise the depth, so only the template's own closing
		// brace ends the cut.
		for (int i = aPos; i < theQuery.length(); i++) {
			char c = theQuery.charAt(i);
			if (c == '{') {
				aDepth++;
			} else if (c == '}' && --aDepth == 0) {
				return theQuery.substring(0, aStart) + "select *" + theQuery.substring(i + 1);
			}
		}
		// Unbalanced braces leave the query unchanged.
		return theQuery;
	}

	/**
	 * The query with the caller's initial binding (QueryExecutionFactory.create(query, dataset, binding)) handed to
	 * Drasator as its parameters
	 */
	private <Q extends com.selrobex.drasator.api.Query<?>> Q bound(final Q theQuery) {
		// Each bound variable becomes a parameter named after the variable, with its node
		// converted by JenaSesameUtils.value. An empty start binding adds no parameters.
		getStartBinding().vars().forEachRemaining(aVar -> theQuery.parameter(aVar.getVarName(), JenaSesameUtils.value(getStartBinding().get(aVar))));
		return theQuery;
	}

	/**
	 * Adapts a Drasator SelectQueryResult to ARQ's iterator, and every Drasator failure is
	 * rethrown as ARQException with the underlying cause.
	 */
	public static class QIteratorImpl extends QueryIteratorBase implements Closeable {
		private SelectQueryResult mResult;

		public QIteratorImpl(SelectQueryResult theResult) {
			mResult = theResult;
		}

		protected boolean hasNextBinding() {
			try {
				return mResult.hasNext();
			} catch (QueryExecutionFailure e) {
				throw new ARQException(e.getCause());
			}
		}

		protected Binding moveToNextBinding() {
			try {
				final BindingSet result = mResult.next();

				final BindingMap map = new BindingHashMap();
				for (com.drasator.stark.query.Binding aBinding : result) {
					// Only names present in the row are added, so variables the row leaves unbound
					// stay absent from the map.
					map.add(Var.alloc(aBinding.name()), JenaSesameUtils.node(aBinding.value()));
				}

				return map;
			} catch (QueryExecutionFailure e) {
				throw new ARQException(e.getCause());
			}
		}

		protected void closeIterator() {
			try {
				// Closing the Jena iterator also closes the Drasator result it reads from.
				mResult.close();
			} catch (QueryExecutionFailure e) {
				throw new ARQException(e.getCause());
			}
		}

		@Override
		protected void requestCancel() {

		}

		@Override
		public void output(IndentedWriter theIndentedWriter,
				SerializationContext theSerializationContext) {

		}
	}
}
