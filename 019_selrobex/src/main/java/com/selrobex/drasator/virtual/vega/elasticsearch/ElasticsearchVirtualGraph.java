/*
 * Provides a virtual graph over an Elasticsearch data source, built on the Calcite-based graph
 * with an ElasticsearchRelExecutor for running queries. The constructor checks every triples map
 * up front by binding its subject and predicate-object maps into one relational query and
 * converting that query to an Elasticsearch search. As a result, a mapping that cannot be pushed
 * down fails graph creation rather than a later query. Query plans are turned into relational
 * queries by an ElasticsearchVirtualTranslator made on each call to newVirtualTranslator.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.common.base.Functional;
import com.selrobex.drasator.virtual.vega.CalciteVirtualGraph;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.RelToEsQueryConverter;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;

import java.util.Set;

import org.apache.calcite.tools.FrameworkConfig;
import org.apache.commons.lang3.mutable.MutableInt;

public class ElasticsearchVirtualGraph extends CalciteVirtualGraph<ElasticsearchDataSource> {

    /**
     * Computed once from the dialect's database value and returned by getVirtualGraphType.
     */
    private static final String VIRTUAL_GRAPH_TYPE = VegaElasticsearchDialect.INSTANCE.getDb().toString();

    public ElasticsearchVirtualGraph(ElasticsearchDataSource dataSource, VirtualGraphMetadata metadata, FrameworkConfig frameworkConfig, MappedPredicateIndex mappedPredicateIndex) {
        super(dataSource, metadata, frameworkConfig, mappedPredicateIndex, new ElasticsearchRelExecutor());

        // Runs after the superclass constructor, so the graph is fully built before any mapping
        // can be rejected.
        validateTranslatable(metadata.getTriplesMaps());
    }

    @Override
    public String getVirtualGraphType() {
        return VIRTUAL_GRAPH_TYPE;
    }

    @Override
    protected VirtualTranslator newVirtualTranslator(RelBuilderContext relBldCtx, boolean silent) {
        return new ElasticsearchVirtualTranslator(relBldCtx, mMappedPredicateIndex, getMetadata(), mRelExecutor, silent);
    }

    @Override
    public String getMappingsSms2(Namespaces namespaces) {
        // Exporting the mappings in SMS2 form is not offered for this graph type.
        throw new UnsupportedOperationException();
    }

    private void validateTranslatable(Set<TriplesMap> triplesMaps) {
        triplesMaps.forEach(triplesMap -> {
            // Each bound term map gets a distinct variable index: the subject gets 0, then for two
            // predicate-object entries the keys get 1 and 3 and the values get 2 and 4.
            MutableInt varNum = new MutableInt(0);
            RelQuery query = triplesMap.getQuery()
                    .bind(varNum.getAndIncrement(), triplesMap.getSubjectMap(), true)
                    .get();

            // Folds every predicate-object entry into the query in sequence, binding the predicate
            // and then the object.
            query = triplesMap.getPredicateObjectMaps().entries().stream().reduce(query,
                    (q, e) -> q
                            .bind(varNum.getAndIncrement(), e.getKey(), true).get()
                            .bind(varNum.getAndIncrement(), e.getValue(), true).get(),
                    Functional.throwingCombiner());

            try {
                // Only the conversion's success matters here; its result is discarded.
                new RelToEsQueryConverter().convert(query.getRelNode());
            } catch (RuntimeException e) {
                // Any runtime failure is reported as an invalid argument naming the offending
                // mapping, with the original error kept as the cause.
                throw new IllegalArgumentException(triplesMap.toString() + " mapping is not translatable to an Elasticsearch search query", e);
            }
        });
    }

    @Override
    public IRI getType() {
        return ElasticsearchVirtualGraphFactory.Vocab.TYPE;
    }
}
