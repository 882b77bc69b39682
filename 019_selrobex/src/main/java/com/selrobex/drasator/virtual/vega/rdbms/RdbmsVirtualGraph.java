/*
 * A Calcite-based virtual graph over a JDBC data source. Queries run through an RdbmsRelExecutor
 * that takes connections from the data source's getConnection. Plans pass through a rewrite that
 * pulls ORDER BY above DISTINCT before the superclass translates them, with SqlVirtualTranslator
 * doing the SQL-specific translation. Mappings can be exported as RDF statements or as SMS2 text,
 * and the parser-quoting option picks the dialect they are written in.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.CalciteVirtualGraph;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.apache.calcite.tools.FrameworkConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdbmsVirtualGraph extends CalciteVirtualGraph<JdbcDataSource> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RdbmsVirtualGraph.class);

    RdbmsVirtualGraph(final JdbcDataSource theDataSource,
                      final FrameworkConfig theFrameworkConfig,
                      final MappedPredicateIndex theMappedPredicateIndex,
                      final VirtualGraphMetadata metadata) {
        super(theDataSource,
              metadata,
              theFrameworkConfig,
              theMappedPredicateIndex,
              new RdbmsRelExecutor(metadata, theDataSource::getConnection));
    }

    @Override
    public String getVirtualGraphType() {
        // The type string is the dialect's database value in string form.
        return getMetadata().getDialect().getDb().toString();
    }

    @Override
    protected VirtualTranslator newVirtualTranslator(final RelBuilderContext theRelBldCtx, final boolean theSilent) {
        return new SqlVirtualTranslator(getMetadata(), mRelExecutor, theRelBldCtx, mMappedPredicateIndex, theSilent);
    }

    /**
     * Applies PullOrderByAboveDistinct across the whole plan tree; every translate call goes
     * through this first.
     */
    private PlanNode preProcess(final PlanNode thePlan){
        return TransformingPlanNodeVisitor.transform(thePlan, new PullOrderByAboveDistinct());
    }

    @Override
    public PlanNode translate(final IRI iri, final PlanNode body,
                              final IntFunction<String> theVarNames,
                              final Function<String, Integer> theVarAllocator, boolean silent) {
        return super.translate(iri, preProcess(body), theVarNames, theVarAllocator, silent);
    }

    @Override
    public Set<Statement> getMappings() {
        // Each triples map's query is flattened with a context in the source dialect and then
        // serialized to RDF in the serialization dialect. The per-map statements are unioned,
        // giving an empty set when there are no maps.
        final RelBuilderContext relBldCtx = new RelBuilderContext(mFrameworkConfig,
                                                                  getMetadata().getDialect());
        return getMetadata().getTriplesMaps()
                            .stream()
                            .map(tm -> SqlMappingSerializer.flattenQuery(relBldCtx, tm))
                            .map(tm -> tm.toRdf(getSerializationDialect(), getMetadata().isCharsetHandling()))
                            .reduce(Collections.emptySet(), Sets::union);
    }

    @Override
    public String getMappingsSms2(final Namespaces theNamespaces) {
        // Unlike getMappings, this builds its context in the serialization dialect, and each map
        // is written by a SqlMappingSerializer that uses the given namespaces.
        final RelBuilderContext relBldCtx = new RelBuilderContext(mFrameworkConfig,
                                                                  getSerializationDialect());
        return getMappingsSms2(theNamespaces, tm -> new SqlMappingSerializer(tm, relBldCtx, getMetadata().isCharsetHandling(), theNamespaces));
    }

    private VegaSqlDialect getSerializationDialect() {
        // With ANSI parser quoting enabled, mappings are written in the default dialect; otherwise
        // they use the source's own dialect.
        if (VirtualGraphOptions.isParserQuotingAnsi(getOptions())) {
            return VegaSqlDialect.getDefault();
        }
        else {
            return getMetadata().getDialect();
        }
    }

    @Override
    public IRI getType() {
        return RdbmsVirtualGraphFactory.Vocab.TYPE;
    }
}
