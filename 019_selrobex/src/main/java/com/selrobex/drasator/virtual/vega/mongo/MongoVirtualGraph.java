/*
 * A virtual graph that answers queries from a MongoDB data source through the Calcite-based
 * framework. The constructor wires in a MongoRelExecutor built from the graph IRI and the source's
 * connection. newVirtualTranslator creates a Mongo-specific translator for each request, passing
 * whether the source supports `$expr`. Mappings can be exported only as SMS2 text.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.virtual.vega.CalciteVirtualGraph;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Set;

import org.apache.calcite.tools.FrameworkConfig;

public class MongoVirtualGraph extends CalciteVirtualGraph<MongoDbDataSource> {

    private static final String VIRTUAL_GRAPH_TYPE = "MONGODB";

    public MongoVirtualGraph(VirtualGraphMetadata metadata, FrameworkConfig frameworkConfig, MappedPredicateIndex mappedPredicateIndex, MongoDbDataSource dataSource) {
        // The connection is fetched here, once, when the graph is constructed, and the executor
        // keeps it.
        super(dataSource, metadata, frameworkConfig, mappedPredicateIndex, new MongoRelExecutor(
                metadata.iri(), dataSource.getConnection()));
    }

    @Override
    public Set<Statement> getMappings() {
        // Callers that need the mappings must use getMappingsSms2 instead.
        throw new UnsupportedOperationException("Exporting RDF-based mappings for MongoDB virtual graphs is not supported");
    }

    @Override
    public String getMappingsSms2(Namespaces namespaces) {
        return MongoMappingSerializer.serialize(getMetadata().getTriplesMaps(), namespaces);
    }

    @Override
    protected VirtualTranslator newVirtualTranslator(RelBuilderContext relBldCtx, boolean silent) {
        // supportsExpr is asked again for every new translator, and its answer limits which filter
        // and bind expressions can be pushed to the database.
        return new MongoVirtualTranslator(relBldCtx, mMappedPredicateIndex, getMetadata(), mRelExecutor, silent, mDataSource.supportsExpr());
    }

    @Override
    public String getVirtualGraphType() {
        return VIRTUAL_GRAPH_TYPE;
    }

    @Override
    public IRI getType() {
        // The factory's loadsEntitiesOfType returns the same IRI, so the graph and its factory
        // report the same type.
        return MongoVirtualGraphFactory.Vocab.TYPE;
    }
}
