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

/**
 * <p>An {@link QueryEngineMainQuad} implementation which dispatches the query to 
 * Drasator, returning the {@link QueryIterator} returned from Drasator.</p>
 * 
 */
class DrasatorQueryEngine extends QueryEngineMainQuad {
	private DrasatorDatasetGraph graph = null;
	
    /**
     * The query which is to be executed
     */
    private Query mQuery;

    /**
     * The factory to create the engine
     */
    private static QueryEngineFactory factory = new DrasatorJenaQueryEngineFactory();

    /**
     * The {@link Dataset} against which the query is being run
     */
    private final Dataset mDataset;

    /**
     * <p>Create a new DrasatorQueryEngine, using the given parameters</p>
     *
     *
     * @param theQuery
     * @param theDatasetGraph
     * @param theBinding
     * @param theContext
     */
    DrasatorQueryEngine(final Query theQuery, final DrasatorDatasetGraph theDatasetGraph, final Binding theBinding, final Context theContext) {
        // The parent constructor runs first; the fields below are set only after it returns.
        super(theQuery, theDatasetGraph, theBinding, theContext);

        mQuery = theQuery;
        graph = theDatasetGraph;
        // Every query issued from getPlan is scoped to this dataset, taken once from the graph.
        mDataset = (graph).getDataset();
    }

    /**
     * Answer the currently configured factory for Drasator
     * 
     * @return
     */
    public static QueryEngineFactory getFactory() {
        return factory;
    }

    /**
     * Register the Drasator {@link QueryEngineFactory}
     */
    public static void register() {
        QueryEngineRegistry.addFactory(factory);
    }

    /**
     * unregister the custom DrasatorQueyEngine factory
     */
    public static void unregister() {
        QueryEngineRegistry.removeFactory(factory);
    }

	/**
	 * The algebra is never evaluated locally, so it is passed through unchanged; the query text is
	 * what goes to Drasator.
	 */
	@Override
	protected Op modifyOp(Op theOp) {
		return theOp;
	}

	@Override
	public QueryIterator eval(Op theOp, DatasetGraph theDatasetGraph,
			Binding theBinding, Context theContext) {
		return null;
	}

    /**
     * Each call sends the query text to Drasator over the graph's connection and runs it again,
     * instead of letting ARQ evaluate the algebra.
     */
    @Override
    public Plan getPlan() {
        try {
            QueryIterator aIter;

            if (mQuery.isSelectType()) {
                // SELECT rows are streamed from the Drasator result through QIteratorImpl.
                aIter = new QIteratorImpl((TupleQueryResult)((DrasatorDatasetGraph) graph).getConnection().select(mQuery.toString()).dataset(mDataset).execute());
            }
            else if (mQuery.isAskType()) {
                if ((Boolean)((DrasatorDatasetGraph) graph).getConnection().ask(mQuery.toString()).dataset(mDataset).execute()) {
                    // The ASK answer is carried by the row count: true gives one empty binding,
                    // false gives no rows.
                    aIter = QueryIterSingleton.create(BindingFactory.create(), null);
                }
                else {
                    aIter = new QueryIterNullIterator(null);
                }
            }
            else if (mQuery.isConstructType() || mQuery.isDescribeType()) {
                String aQueryStr = mQuery.toString();

                // rewrite the construct/describe head into a plain select
                if (mQuery.isConstructType()) {
                    // Case-insensitive; the template ends at the first closing brace, e.g.
                    // "CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o }" becomes "select * WHERE { ?s ?p
                    // ?o }".
                    aQueryStr = aQueryStr.replaceFirst("(?i)construct[\\s]*\\{[^}]*\\}", "select *");
                }
                else {
                    // Case-insensitive; the text from the DESCRIBE that starts a line (not one inside
                    // a prefix IRI) onward, as far as the pattern matches, becomes "select *".
                    aQueryStr = aQueryStr.replaceFirst("(?im)^describe([\\s]*)(.*)(from([\\s]*)(.*))?(where([\\s]*)\\{[^}]*\\})?", "select *");
                }

                // The rewritten query is run as a SELECT, so the result is variable bindings, not
                // triples.
                aIter = new QIteratorImpl((TupleQueryResult)((DrasatorDatasetGraph) graph).getConnection().select(aQueryStr).dataset(mDataset).execute());
            }
            else {
                // Only SELECT, ASK, CONSTRUCT and DESCRIBE are dispatched; any other type is
                // rejected here.
                throw new ARQException("Unknown or unsupported query type");
            }

            // The anonymous plan below captures this final reference.
            final QueryIterator aIt = aIter;

            // There is no algebra op; the plan only hands out the iterator built above.
            return new PlanBase((Op) null, aIter) {
                @Override
                protected QueryIterator iteratorOnce() {
                    return aIt;
                }
            };
        }
        catch (final DrasatorException e) {
            // Drasator failures surface to Jena callers as ARQException.
            throw new ARQException(e);
        }
    }

    /**
     * <p>A {@link QueryIterator} returned from a {@link TupleQueryResult}.</p>
     * 
     */
    public static class QIteratorImpl extends QueryIteratorBase implements Closeable {

        /**
         * The result set, from which the bindings are gathered 
         */
        private TupleQueryResult mResult;

        /**
         * Construct a new iterator using the given QueryResult
         * 
         * @param theResult
         */
        public QIteratorImpl(final TupleQueryResult theResult) {
            // Takes an already executed result; closing this iterator closes that result.
            mResult = theResult;
        }

        @Override
        protected boolean hasNextBinding() {
            try {
                return mResult.hasNext();
            }
            catch (final QueryEvaluationException e) {
                // Only the cause is kept, not the QueryEvaluationException wrapper.
                throw new ARQException(e.getCause());
            }
        }

        @Override
        protected Binding moveToNextBinding() {
            try {
                BindingSet aResult = mResult.next();
                BindingMap aBinding = new BindingHashMap();

                // Only variables named in this row's binding set are added; each value is
                // converted by JenaSesameUtils.node.
                for (String aName : aResult.getBindingNames()) {
                    aBinding.add(Var.alloc(aName), JenaSesameUtils.node(aResult.getValue(aName)));
                }

                return aBinding;
            }
            catch (QueryEvaluationException e) {
                throw new ARQException(e.getCause());
            }
        }

        @Override
        protected void closeIterator() {
            try {
                mResult.close();
            }
            catch (final QueryEvaluationException e) {
                throw new ARQException(e.getCause());
            }
        }

        /**
         * Cancel requests are not passed on; the result is released only through closeIterator.
         */
        @Override
        protected void requestCancel() {
        }

        @Override
        public void output(final IndentedWriter theIndentedWriter, final SerializationContext theSerializationContext) {
        }
    }
}
