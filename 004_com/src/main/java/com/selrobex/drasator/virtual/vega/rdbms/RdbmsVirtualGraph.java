/*
 * Backs a virtual graph with a relational database, and serves two uses: materializing all mapped
 * triples, and translating query plans into SQL service queries. It holds the data source, SQL
 * dialect, Calcite framework config and mapped-predicate index supplied by the factory. translate
 * builds a RelBuilderContext for each call and lets a SQL translator, wrapped in a local fallback
 * translator, create RdbmsServiceQuery nodes. getStatementSource instead opens one connection per
 * materialization context. Mappings can be exported either as RDF statements or as serialized text
 * preceded by sorted prefix declarations.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.virtual.AbstractR2RMLVirtualGraph;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.RdbmsDataSource;
import com.selrobex.drasator.virtual.VirtualGraphIterator;
import com.selrobex.drasator.virtual.vega.LocalFallbackTranslator;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.DatasourceMappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.sql.Connection;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.apache.calcite.tools.FrameworkConfig;

/**
 * Relational Database backed virtual graphs.
 */
public class RdbmsVirtualGraph extends AbstractR2RMLVirtualGraph implements ExtendedVirtualGraph {

    private final RdbmsDataSource mDataSource;
    private final VegaSqlDialect mDialect;
    private final FrameworkConfig mFrameworkConfig;
    private final MappedPredicateIndex mMappedPredicateIndex;

    static {
        // Runs once when the class loads, before any instance exists, so the Calcite charset setup
        // is in place for every graph.
        Calcite.initializeCharset();
    }

    RdbmsVirtualGraph(String theName, String theDatabase,
                      Properties theOptions,
                      RdbmsDataSource theDataSource,
                      VegaSqlDialect theSqlDialect,
                      Set<TriplesMap> theTriplesMaps,
                      FrameworkConfig theFrameworkConfig,
                      MappedPredicateIndex theMappedPredicateIndex) {
        super(theName, theDatabase, theOptions, theTriplesMaps);
        mDialect = theSqlDialect;
        mDataSource = theDataSource;
        mFrameworkConfig = theFrameworkConfig;
        mMappedPredicateIndex = theMappedPredicateIndex;
    }


    /**
     * Each call asks the data source for a connection, and the caller is responsible for closing
     * it.
     */
    public Connection connect() {
        return mDataSource.connect();
    }

    @Override
    public StatementSource getStatementSource(MappingDictionary dict) {
        return new VirtualGraphIterator.VirtualGraphStatementSource(getTriplesMaps(), iri(), dict) {
            @Override
            protected VirtualGraphIterator.MaterializationContext newMaterializationContext() throws Exception {
                // The materialization context takes over the new connection and closes it in its
                // own close.
                return new RdbmsMaterializationContext(dict, isCharsetHandling(), isPercentEncode(), getBaseUri(), mDialect, connect());
            }
        };
    }

    private PlanNode preProcess(PlanNode theNode) {
        PlanNode collapsed = theNode;
        // One rewrite is applied, pulling ORDER BY above DISTINCT, before the plan reaches the
        // translator.
        collapsed = TransformingPlanNodeVisitor.transform(collapsed, new PullOrderByAboveDistinct());
        return collapsed;
    }

    @Override
    public PlanNode translate(IRI iri, PlanNode body, IntFunction<String> varNames, boolean silent) {
        // First determine which union strategy we have. Default is dialect specific
        RelUnions.UnionStrategy unionStrategy = mDialect.getDefaultUnionStrategy();
        try {
            // When union.strategy is missing, valueOf gets null and throws NullPointerException;
            // an unknown name throws IllegalArgumentException. In both cases the dialect default
            // set above is kept.
            unionStrategy = RelUnions.UnionStrategy.valueOf(getOptions().getProperty("union.strategy", null));
        }
        catch (IllegalArgumentException | NullPointerException e) {
            // Ignore
        }

        // This context carries the variable names and the union strategy, and is shared by every
        // service query created during this translation.
        RelBuilderContext relBldCtx = new RelBuilderContext(mFrameworkConfig, mDialect,
                                                            varNames, unionStrategy);
        Function<RelQuery, ServiceQuery> implementor =
            rq -> new RdbmsServiceQuery(getName(), relBldCtx, rq, mDialect, isCharsetHandling(), getExplainFormat(), isPercentEncode(), getBaseUri(), mDataSource::connect);
        LocalFallbackTranslator translator = new LocalFallbackTranslator(new SqlVirtualTranslator(relBldCtx, mMappedPredicateIndex, implementor));
        // The translator visits the preprocessed plan, and its result is converted back into a
        // plan node.
        preProcess(body)
            .accept(translator);
        return translator.getResult().toPlanNode();
    }

    @Override
    public void close() throws Exception {
        // The data source is closed before the superclass releases its own resources.
        mDataSource.close();
        super.close();
    }

    @Override
    public Set<Statement> getMappings() {
        // Each triples map is rendered as RDF in the dialect, and the sets are unioned starting
        // from an empty set, so a graph with no maps yields no statements.
        return getTriplesMaps().stream()
                               .map(triplesMap -> triplesMap.toRdf(mDialect, isCharsetHandling()))
                               .reduce(Collections.emptySet(), Sets::union);
    }

    @Override
    public String getMappingsString(Namespaces namespaces) {
        // Prefix lines are sorted, a blank line follows them only when at least one namespace
        // exists, and the serialized maps are separated by a line holding ";" plus a blank line.
        return namespaces.stream()
                         .map(p -> String.format("PREFIX %s: <%s>\n", p.prefix(), p.iri()))
                         .sorted()
                         .collect(Collectors.joining()) +
               (namespaces.iterator().hasNext() ? "\n" : "") +
               getTriplesMaps().stream()
                               .map(triplesMap -> new SqlMappingSerializer(triplesMap, mDialect, isCharsetHandling(), namespaces))
                               .map(DatasourceMappingSerializer::serialize)
                               .collect(Collectors.joining("\n;\n\n"));
    }

    @Override
    public double estimatedTripleCount() {
        // The estimate sums, over the maps, the predicate-object count times the metadata row
        // count. For example, 3 predicate-object maps over 1000 rows give 3000.
        RelBuilderContext relBldCtx = new RelBuilderContext(mFrameworkConfig, mDialect);
        return getTriplesMaps().stream()
                               .mapToDouble(triplesMap -> triplesMap.getPredicateObjectMaps().size() *
                                                          relBldCtx.metadataQuery(mq -> mq.getRowCount(triplesMap.getQuery().getRelNode())))
                               .sum();
    }

}
