package com.selrobex.drasator.jena;

import com.selrobex.drasator.DrasatorException;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.ARQException;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.Plan;
import com.hp.hpl.jena.sparql.engine.PlanBase;
import com.hp.hpl.jena.sparql.engine.QueryEngineFactory;
import com.hp.hpl.jena.sparql.engine.QueryEngineRegistry;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingFactory;
import com.hp.hpl.jena.sparql.engine.binding.BindingHashMap;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterNullIterator;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterSingleton;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIteratorBase;
import com.hp.hpl.jena.sparql.engine.main.QueryEngineMainQuad;
import com.hp.hpl.jena.sparql.serializer.SerializationContext;
import com.hp.hpl.jena.sparql.util.Context;

import org.apache.jena.atlas.io.IndentedWriter;
import org.apache.jena.atlas.lib.Closeable;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

class DrasatorQueryEngine extends QueryEngineMainQuad {
	
	private DrasatorDatasetGraph graph;
	private Query mQuery;
	/**
	 * One shared factory instance, so register and unregister add and remove the same object.
	 */
	private static QueryEngineFactory factory = new DrasatorJenaQueryEngineFactory();
	private final Dataset mDataset;

	DrasatorQueryEngine(Query query, DrasatorDatasetGraph theDatasetGraph, Binding binding, Context context) {
		super(query, theDatasetGraph, binding, context);
		mQuery = query;
		graph = theDatasetGraph;
		// Captured once, then applied to every query this engine sends.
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
		// The algebra is left unchanged because the query is executed remotely from its text.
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
				// A SELECT is sent to the server as its serialized text, and the rows are read one
				// at a time through QIteratorImpl as Jena pulls them.
				iter = new QIteratorImpl((TupleQueryResult) graph.getConnection().select(mQuery.toString()).dataset(mDataset).execute());
			} else if (mQuery.isAskType()) {
				boolean result = (Boolean) graph.getConnection().ask(mQuery.toString()).dataset(mDataset).execute();
				if (result) {
					// A true ASK becomes exactly one empty binding and a false ASK becomes no
					// rows, so callers read the answer from whether a row exists.
					iter = QueryIterSingleton.create(BindingFactory.create(), null);
				} else {
					iter = new QueryIterNullIterator(null);
				}
			} else if (mQuery.isConstructType() || mQuery.isDescribeType()) {
				// 'construct' and 'describe' queries are simply rewritten into a 'select *'
				String lQueryStr = mQuery.toString();
				if(lQueryStr.toLowerCase().contains("construct")) {
					// Replaces the first template block, up to its first closing brace, with
					// "select *", so the rows that come back are variable bindings, not triples.
					lQueryStr = lQueryStr.replaceFirst("(?i)construct[\\s]*\\{[^}]*\\}", "select *");
				} else {
					lQueryStr = lQueryStr.replaceFirst("(?i)describe([\\s]*)(.*)(from([\\s]*)(.*))?(where([\\s]*)\\{[^}]*\\})?", "select *");
				}
				iter = new QIteratorImpl((TupleQueryResult) graph.getConnection().select(lQueryStr).dataset(mDataset).execute());
			} else {
				throw new ARQException("Unknown or unsupported query type");
			}

			// The query has already run on the server by this point, and every call to this plan
			// hands out the same iterator.
			return new PlanBase(null, iter) {
				@Override
				protected QueryIterator iteratorOnce() {
					return iter;
				}
			};
		}
		catch (DrasatorException e) {
			// Server failures reach Jena callers as ARQException.
			throw new ARQException(e);
		}
	}

	public static class QIteratorImpl extends QueryIteratorBase implements Closeable {
		private TupleQueryResult mResult;

		public QIteratorImpl(TupleQueryResult theResult) {
			mResult = theResult;
		}

		protected boolean hasNextBinding() {
			try {
				return mResult.hasNext();
			} catch (QueryEvaluationException e) {
				throw new ARQException(e.getCause());
			}
		}

		protected Binding moveToNextBinding() {
			try {
				final BindingSet result = mResult.next();

				final BindingMap map = new BindingHashMap();
				for (String name : result.getBindingNames()) {
					// Each value is converted to a Jena node under the same variable name.
					map.add(Var.alloc(name), JenaSesameUtils.node(result.getValue(name)));
				}

				return map;
			} catch (QueryEvaluationException e) {
				throw new ARQException(e.getCause());
			}
		}

		protected void closeIterator() {
			try {
				mResult.close();
			} catch (QueryEvaluationException e) {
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
