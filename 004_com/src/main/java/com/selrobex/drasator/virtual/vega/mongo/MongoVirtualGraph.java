/*
 * A virtual graph backed by MongoDB that holds parsed triples maps, an index of mapped predicates
 * and a MongoCalciteConfig. It uses them to turn plan fragments into Mongo service queries, to
 * materialize statements and to estimate its size. Each translate call builds a new
 * RelBuilderContext and gives the same instance to both the translator and the query implementor,
 * so both work on one builder state. close releases the Calcite configuration before the
 * superclass's resources, and the superclass still closes if that step fails.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.virtual.AbstractR2RMLVirtualGraph;
import com.selrobex.drasator.virtual.VirtualGraphIterator;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.vega.LocalFallbackTranslator;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * MongoDB virtual graph implementation.
 */
public class MongoVirtualGraph extends AbstractR2RMLVirtualGraph {

    static {
        // Runs once when the class is first initialized, so it happens before any instance builds
        // Calcite queries.
        Calcite.initializeCharset();
    }

    private final MappedPredicateIndex mMappedPredicateIndex;

    private final MongoCalciteConfig mCalciteConfig;

    /**
     * Package-private; MongoVirtualGraphFactory creates instances and hands over the Calcite
     * config, which this graph then owns and closes.
     */
    MongoVirtualGraph(String theName,
                      String theDatabase,
                      Properties theOptions,
                      Set<TriplesMap> theTriplesMaps,
                      MappedPredicateIndex theMappedPredicateIndex,
                      MongoCalciteConfig theCalciteConfig) {
        super(theName, theDatabase, theOptions, theTriplesMaps);
        mMappedPredicateIndex = theMappedPredicateIndex;
        mCalciteConfig = theCalciteConfig;
    }

    @Override
    public PlanNode translate(IRI iri, PlanNode body, IntFunction<String> varNames, boolean silent) {
        // A new context for each translation, so builder state never carries over between calls;
        // varNames supplies the names of variables.
        RelBuilderContext relBldCtx = mCalciteConfig.newRelBldCtx(varNames);
        // Called by the translator for each relational query that should run on Mongo, so every
        // service query is built from the same relBldCtx.
        final Function<RelQuery, ServiceQuery> implementor =
                rq -> new MongoServiceQuery(VirtualGraph.term(getName()),
                        relBldCtx,
                        mCalciteConfig.getMongoDatabase(),
                        rq,
                        getExplainFormat(),
                        isPercentEncode(),
                        getBaseUri());
        // Wraps the Mongo translator so that nodes it declines are evaluated locally.
        LocalFallbackTranslator translator =
                new LocalFallbackTranslator(
                        new MongoVirtualTranslator(relBldCtx,
                                mMappedPredicateIndex,
                                implementor,
                                mCalciteConfig.isSupportsExpr()));
        // The translator walks the plan as a visitor, and its result is read only after the walk
        // ends.
        body.accept(translator);
        return translator.getResult().toPlanNode();
    }

    @Override
    public Set<Statement> getMappings() {
        // RDF export of the mappings always fails here; getMappingsString gives the mappings in
        // serialized form instead.
        throw new UnsupportedOperationException("Exporting RDF-based mappings for MongoDB virtual graphs is not supported");
    }

    @Override
    public String getMappingsString(Namespaces namespaces) {
        return MongoMappingSerializer.serialize(getTriplesMaps(), namespaces);
    }

    @Override
    public StatementSource getStatementSource(MappingDictionary dict) {
        // Overrides only the materialization context, so each context carries this graph's
        // dictionary, percent-encoding flag, base URI and Mongo database.
        return new VirtualGraphIterator.VirtualGraphStatementSource(getTriplesMaps(), iri(), dict) {
            @Override
            protected VirtualGraphIterator.MaterializationContext newMaterializationContext() {
                return new MongoMaterializationContext(dict, MongoVirtualGraph.this.isPercentEncode(),
                        MongoVirtualGraph.this.getBaseUri(), MongoVirtualGraph.this.mCalciteConfig.getMongoDatabase());
            }
        };
    }

    @Override
    public double estimatedTripleCount() {
        // A separate context without variable names, used only for row-count metadata.
        RelBuilderContext relBldCtx = mCalciteConfig.newRelBldCtx();

        // Each triples map contributes its predicate-object map count times its query's row count:
        // 3 maps over 1000 rows plus 2 over 250 give 3000 + 500 = 3500.
        return getTriplesMaps().stream()
                .mapToDouble(triplesMap -> triplesMap.getPredicateObjectMaps().size() *
                        relBldCtx.metadataQuery(mq -> mq.getRowCount(triplesMap.getQuery().getRelNode())))
                .sum();
    }

    @Override
    public void close() throws Exception {
        // The finally block makes the superclass close even when closing the Calcite config
        // throws.
        try {
            mCalciteConfig.close();
        } finally {
            super.close();
        }
    }
}
