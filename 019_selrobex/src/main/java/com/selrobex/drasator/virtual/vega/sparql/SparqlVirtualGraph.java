/*
 * Exposes a remote SPARQL named graph as a virtual graph. Construction reads the predicate and
 * class frequency statistics once through the data source's client. translate rewrites each
 * incoming plan to read from the configured graph, optionally drops scans that those statistics
 * show cannot match, and wraps the result in a service call to the endpoint. getStatementSource
 * instead streams the whole named graph for bulk reading, and the graph exposes no mappings.
 */
package com.selrobex.drasator.virtual.vega.sparql;

import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.GraphQueryResultIterator;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.service.TermFrequencyVocabulary;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.virtual.vega.AbstractVirtualGraph;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.GraphQueryResult;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.virtual.vega.sparql.SparqlVirtualGraphOptions.SPARQL_GRAPHNAME;
import static com.selrobex.drasator.virtual.vega.sparql.SparqlVirtualGraphOptions.SPARQL_STATSBASEDOPTIMIZATION;

public class SparqlVirtualGraph extends AbstractVirtualGraph<SparqlDataSource> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SparqlVirtualGraph.class);

    private final Set<Resource> mExistingPredicates;

    private final Set<Resource> mExistingClasses;

    private final SparqlClient mSparqlClient;

    public SparqlVirtualGraph(SparqlDataSource dataSource, VirtualGraphMetadata metadata) {
        super(dataSource, metadata);
        // The data source must be available: its client is used right away, and an unavailable
        // source has none.
        mSparqlClient = dataSource.getConnection();
        // Each call opens and closes its own connection. The sets stay fixed for the life of this
        // graph, so statistics changed later on the endpoint are not seen.
        mExistingPredicates = mSparqlClient.getFrequencyMetadata(TermFrequencyVocabulary.PREDICATE_FREQUENCY.toString());
        mExistingClasses = mSparqlClient.getFrequencyMetadata(TermFrequencyVocabulary.CLASS_FREQUENCY.toString());
    }

    @Override
    public StatementSource getStatementSource(Kernel kernel, ConnectableIndexConnection idxConn) throws DrasatorException {
        String graphName = mMetadata.getOptions().getProperty(SPARQL_GRAPHNAME);
        // Selects every triple of the named graph, without filtering.
        String selectAllQueryString = "CONSTRUCT { ?s ?p ?o } WHERE { GRAPH " + "<" + graphName + ">" + " { ?s ?p ?o } . }";

        try {
            // Connection must stay open while the results are read;
            // it is closed when the returned statement source is closed.
            Connection aConnection = mSparqlClient.connect();
            GraphQueryResult graphResult = aConnection.graph(selectAllQueryString).execute();
            // The iterator is given the graph name as an IRI, and the one-time source streams the
            // result as it is read.
            StatementSource aStatementSource = StreamStatementSources.oneTime()
                                                                     .create(new GraphQueryResultIterator(graphResult, Values.iri(graphName)),
                                                                             null);
            // Closes the connection before the wrapped source. Failures from either step are
            // logged rather than thrown, so both steps are always tried.
            return new DelegatingStatementSource(aStatementSource) {
                @Override
                public void close() {
                    try {
                        aConnection.close();
                    } catch (Exception ex) {
                        LOGGER.error("There was an error while closing a connection to " + mSparqlClient.getUpdatedConnectionString(), ex);
                    }
                    try {
                        super.close();
                    } catch (IOException ioEx) {
                        LOGGER.error("There was an error while closing resources", ioEx);
                    }
                }
            };
        } catch (IOException theEx) {
            // A checked IOException from these steps is rethrown wrapped in DrasatorException.
            throw new DrasatorException(theEx);
        }
    }

    @Override
    public PlanNode translate(final IRI graph, PlanNode body, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent) {
        final String srcGraphName = mMetadata.getOptions().getProperty(SPARQL_GRAPHNAME);

        // point every scan's graph context at the source graph
        PlanNode newBody = TransformingPlanNodeVisitor.transform(body, new com.selrobex.drasator.cache.MapScanContext(qt -> Expressions.constant(Values.iri(srcGraphName))));
        // Parsed with a default of true, so any value other than true (ignoring case) turns
        // pruning off.
        boolean doStatsBasedOptimization = Boolean.parseBoolean(mMetadata.getOptions().getProperty(SPARQL_STATSBASEDOPTIMIZATION, "true"));
        // Pruning is skipped when both sets are empty, for example when the endpoint holds no
        // statistics, because every scan with a constant predicate would then be dropped.
        if (doStatsBasedOptimization && (mExistingPredicates.size() > 0 || mExistingClasses.size() > 0)) {
            newBody = TransformingPlanNodeVisitor.transform(newBody, new RemoveUnsatisfiableScans(mExistingPredicates, mExistingClasses));
        }
        // The service query targets the endpoint address as configured, and silent is passed
        // through to the service node.
        return PlanNodes.service().query(mSparqlClient.newServiceQuery(newBody)).silent(silent).build();
    }

    @Override
    public String getMappingsSms2(Namespaces namespaces) {
        // This graph has no mappings, so both mapping views are empty.
        return "";
    }

    @Override
    public Set<Statement> getMappings() {
        return Collections.emptySet();
    }

    public IRI getType() {
        return SparqlVirtualGraphFactory.Vocab.TYPE;
    }
}
