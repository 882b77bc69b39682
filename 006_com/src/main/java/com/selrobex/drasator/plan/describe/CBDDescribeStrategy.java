/*
 * Computes a concise bounded description of a resource. It gathers the resource's own statements
 * from DefaultDescribeStrategy and recursively adds the descriptions of any blank nodes reached as
 * objects. It also adds the descriptions of resources that reify the returned statements. One
 * visited set is shared across every expansion in a call, so each blank node is described at most
 * once and cycles end. Reifications are found by running a SPARQL query per statement through a
 * small ConnectableConnection adapter over the index reader.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.impl.UncloseableIndexReader;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Set;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

enum CBDDescribeStrategy implements DescribeStrategy {
    Instance;
    private static final Logger LOGGER = LoggerFactory.getLogger(CBDDescribeStrategy.class);

    /**
     * A describe which returns all statements about a resource, recursively expanding blank node objects and
     * including the descriptions of any reifications of the returned statements.
     * 
     * @param theConn index connection
     * @param theActiveGraph active graph
     * @param theValue the resource to describe
     * @return graph as the result of the subgraph request
     * @throws com.selrobex.drasator.DrasatorException if the description cannot be computed
     */
    @Override
    public Graph describe(final IndexReader theConn, final long[] theActiveGraph, final Value theValue) throws DrasatorException {
        Set<Resource> aVisited = Sets.newHashSet();
        // theValue is cast to Resource, so it must be a Resource.
        Graph aGraph = getGraph(theConn, theActiveGraph, (Resource) theValue, aVisited);

        // Only statements of the first graph are searched for reifications; statements added by
        // the reification descriptions are not searched again.
        for (Resource aReify : getReificationResources(theConn, aGraph)) {
            aGraph.addAll(getGraph(theConn, theActiveGraph, aReify, aVisited));
        }
        return aGraph;
    }

    public String toString() {
        return "Describe-CBD";
    }

    /**
     * Describes one resource, then merges in the recursive expansion of its blank node objects.
     */
    private Graph getGraph(final IndexReader theConn, final long[] theActiveGraph, final Resource theResource, final Set<Resource> theVisited) throws DrasatorException {
        Graph aGraph = DefaultDescribeStrategy.Instance.describe(theConn, theActiveGraph, theResource);
        aGraph.addAll(expandBNodes(theConn, theActiveGraph, aGraph, theVisited));
        return aGraph;
    }

    /**
     * Depth first: each unvisited blank node object is marked before it is described, so a blank
     * node that points back to itself or to an ancestor is not expanded again. Returns only the
     * new statements, and the caller merges them.
     */
    private Graph expandBNodes(final IndexReader theConn, final long[] theActiveGraph, final Graph theGraph, final Set<Resource> theVisited) throws DrasatorException {
        Graph aGraph = Graphs.newGraph();

        for (Statement aStmt : theGraph) {
            if (aStmt.getObject() instanceof BNode && !theVisited.contains((Resource) aStmt.getObject())) {
                theVisited.add((Resource) aStmt.getObject());
                Graph aBNodeGraph = DefaultDescribeStrategy.Instance.describe(theConn, theActiveGraph, (Resource) aStmt.getObject());
                aBNodeGraph.addAll(expandBNodes(theConn, theActiveGraph, aBNodeGraph, theVisited));
                aGraph.addAll(aBNodeGraph);
            }
        }
        return aGraph;
    }

    /**
     * Collects each resource ?s whose rdf:subject, rdf:predicate and rdf:object equal the subject,
     * predicate and object of some statement in theGraph. A fresh query is built for every
     * statement, and the three values are bound as parameters.
     */
    public static Set<Resource> getReificationResources(final IndexReader theConn, final Graph theGraph) {
        final Set<Resource> aReifications = Sets.newHashSet();

        Query<TupleQueryResult> q;
        for (Statement statement : theGraph) {
            String aQuery = "select ?s where {{?s rdf:subject ?subj} {?s rdf:predicate ?pred} {?s rdf:object ?obj} }";
            String aBase = "tag:drasator:api:";
            try {
                q = new DefaultQueryFactory(new IndexReaderConnectableConnection(theConn)).select(aQuery, aBase);
            } catch (MalformedQueryException e) {
                // The query text is fixed, so a parse failure is treated as a broken invariant
                // rather than bad input.
                throw new AssertionError(e);
            }
            q.parameter("subj", statement.getSubject());
            q.parameter("pred", statement.getPredicate());
            q.parameter("obj", statement.getObject());

            try {
                TupleQueryResult results = q.execute();
                // Bindings whose ?s is not a Resource are ignored; the predicate returns true for
                // every binding.
                AdunaIterations.each(results, new Predicate<BindingSet>() {
                    @Override
                    public boolean apply(final BindingSet theInput) {
                        Value value = theInput.getValue("s");
                        if (value instanceof Resource) {
                            aReifications.add((Resource) value);
                        }
                        return true;
                    }
                });
            } catch (QueryEvaluationException e) {
                // A failed evaluation skips only this statement, and the loop moves on to the
                // next.
                LOGGER.debug("Query Exception encountered: " + e.getMessage());
                LOGGER.debug("Skipping resource for reification and moving on.");
            }
        }
        return aReifications;
    }

    /**
     * Adapts an IndexReader to the ConnectableConnection that DefaultQueryFactory needs. It
     * reports no caching, ignores optimizer setup and has empty properties. It rejects
     * transactions and recovery contexts.
     */
    private static final class IndexReaderConnectableConnection implements ConnectableConnection {
        private final IndexReader mReader;

        private IndexReaderConnectableConnection(final IndexReader theReader) {
            mReader = theReader;
        }

        @Override
        public <T> Optional<T> as(final Class<T> theType) {
            // This check runs first, so a request for IndexReader or any subtype of it gets
            // mReader wrapped in UncloseableIndexReader, not the reader itself.
            if (IndexReader.class.isAssignableFrom(theType)) {
                return Optional.of(new UncloseableIndexReader(mReader));
            }
            else if (theType.isInstance(this)) {
                return Optional.of(this);
            }

            return Optional.absent();
        }

        @Override
        public boolean isOpen() {
            return mReader.isOpen();
        }

        @Override
        public boolean supportsCaching() {
            return false;
        }

        @Override
        public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {

        }

        @Override
        public void close() {
            // Closes mReader directly, not a wrapper handed out by as.
            IndexUtils.closeQuietly(mReader);
        }

        @Override
        public Options getConnectionProperties() {
            return Options.empty();
        }

        @Override
        public RecoveryContext createRecoveryContext() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
            throw new UnsupportedOperationException();
        }
    }
}
