/*
 * Recognizes Elasticsearch options or data sources and assembles an ElasticsearchVirtualGraph.
 * create(name, options, mappings) builds a data source from the options and passes it to the
 * inherited create(name, ds, options, mappings). createInternal configures Calcite with the
 * Elasticsearch dialect's parser and the data source's "_DEFAULT_" schema, then parses or
 * generates the triples maps. It writes the resulting namespaces back into the options, indexes
 * the mapped predicates and wraps everything in metadata for the new graph, whose constructor then
 * validates every mapping.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.AbstractVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMapsParser;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.calcite.tools.FrameworkConfig;

public class ElasticsearchVirtualGraphFactory extends AbstractVirtualGraphFactory {

    /**
     * Serves as the type name, as the metadata's type string and as the base of the TYPE IRI,
     * which becomes .../registry/ElasticsearchVirtualGraph.
     */
    public static final String ELASTICSEARCH_VG_TYPE_NAME = "Elasticsearch";

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/elasticsearchVirtualGraph/";
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", ELASTICSEARCH_VG_TYPE_NAME + "VirtualGraph");
    }

    public ElasticsearchVirtualGraphFactory() {
        // Without injection the factory builds its own data source factory; the @Inject
        // constructor lets the container supply one instead.
        this(new ElasticsearchDataSource.ElasticsearchDataSourceFactory());
    }

    @Inject
    public ElasticsearchVirtualGraphFactory(ElasticsearchDataSource.ElasticsearchDataSourceFactory dataSourceFactory) {
        super(dataSourceFactory);
    }

    @Override
    public String getTypeName() {
        return ELASTICSEARCH_VG_TYPE_NAME;
    }

    @Override
    public boolean canCreate(Properties options) {
        // Only the presence of this key is checked; its value is not examined.
        return options.containsKey("elasticsearch.rest.urls");
    }

    @Override
    public boolean canCreate(DataSource dataSource) {
        return dataSource instanceof ElasticsearchDataSource;
    }

    @Override
    protected Class<? extends DataSource> getDataSourceClass() {
        return ElasticsearchDataSource.class;
    }

    @Override
    public ElasticsearchVirtualGraph create(String name, Properties options, String mappings) {
        DataSource ds = new ElasticsearchDataSource.ElasticsearchDataSourceFactory().create(name, options, false);
        // The cast assumes the inherited create returned the graph built here; anything else would
        // raise ClassCastException.
        return (ElasticsearchVirtualGraph) create(name, ds, options, mappings);
    }

    @Override
    public ElasticsearchVirtualGraph createInternal(String name, DataSource dataSource, String database, Properties options, String mappings) {
        ElasticsearchDataSource esDataSource = (ElasticsearchDataSource) dataSource;
        // Unqualified table names in mappings resolve against the "_DEFAULT_" sub-schema of the
        // data source's root schema, and the dialect's parser configuration governs how mapping
        // queries are parsed.
        final FrameworkConfig frameworkConfig = Calcite.getConfigBuilderWithDefaults()
                .parserConfig(VegaElasticsearchDialect.INSTANCE.getParserConfig().build())
                .defaultSchema(esDataSource.getRootSchema().getSubSchema("_DEFAULT_")).build();
        final RelBuilderContext relBldCtx = new RelBuilderContext(frameworkConfig, VegaElasticsearchDialect.INSTANCE);
        // A supplier, so each caller gets a fresh parser; percent-encoding follows the graph
        // options.
        final Supplier<TriplesMapsParser> triplesMapsParserFactory = () -> new TriplesMapsParser(relBldCtx,
                VirtualGraphOptions.isPercentEncode(options),
                false);

        // First just parse the mappings, if we have them
        final Pair<Namespaces, Set<TriplesMap>> parseResult = ElasticsearchMappings.parseOrGenerateMappings(
                relBldCtx,
                esDataSource.getRootSchema(),
                esDataSource.getSchemas(),
                options, mappings,
                triplesMapsParserFactory);

        // Next, load the mappings because we need those to build the remaining state
        VirtualGraphOptions.setNamespacesOption(options, parseResult.first());
        // Namespaces must be stored in the options before the metadata is built, because the
        // metadata receives that same options object.
        final Set<TriplesMap> triplesMaps = parseResult.second();
        // The graph needs this predicate index, and the translators later use it to match plan
        // patterns to mappings.
        final MappedPredicateIndex mappedPredicateIndex = new MappedPredicateIndex(triplesMaps, true);

        // Create the metadata
        VirtualGraphMetadata metadata = new VirtualGraphMetadata(
                name,
                database,
                options,
                mappings,
                triplesMaps,
                ELASTICSEARCH_VG_TYPE_NAME,
                VegaElasticsearchDialect.INSTANCE,
                Integer.MAX_VALUE);

        // Do final initialization of the virtual graph
        return new ElasticsearchVirtualGraph(esDataSource, metadata, frameworkConfig, mappedPredicateIndex);
    }

    @Override
    public IRI loadsEntitiesOfType() {
        // The same IRI that ElasticsearchVirtualGraph.getType returns.
        return Vocab.TYPE;
    }
}
