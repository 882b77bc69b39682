/*
 * Base for virtual graphs whose mappings are turned into Calcite relational queries. translate()
 * runs a query plan through a LocalFallbackTranslator that wraps a
 * LocalJoinUnionVirtualTranslator, using a new RelBuilderContext for each call so no builder state
 * is shared between translations. estimatedTripleCount() sizes the graph from the triples maps'
 * row-count estimates. getStatementSource() builds a plan that scans all triples through this
 * graph's own registered service and binds the graph IRI as context, and the returned source runs
 * that plan each time it is iterated.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.QueryEngine;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.mapping.DatasourceMappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.query.GraphQueryResult;

import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.calcite.tools.FrameworkConfig;

public abstract class CalciteVirtualGraph<DataSource_T extends DataSource> extends AbstractVirtualGraph<DataSource_T> {

    protected final FrameworkConfig mFrameworkConfig;
    protected final MappedPredicateIndex mMappedPredicateIndex;
    protected final RelExecutor mRelExecutor;

    public CalciteVirtualGraph(DataSource_T dataSource,
                               VirtualGraphMetadata metadata,
                               FrameworkConfig frameworkConfig,
                               MappedPredicateIndex mappedPredicateIndex,
                               RelExecutor relExecutor) {
        super(dataSource, metadata);

        mFrameworkConfig = frameworkConfig;
        mMappedPredicateIndex = mappedPredicateIndex;
        mRelExecutor = relExecutor;
    }

    /**
     * The mappings in SMS2, each triples map written by the given serializer. Prefix lines are sorted so the output
     * order does not depend on namespace iteration order. A blank line follows them only when at least one prefix
     * exists. Mappings are separated by a ";" line.
     */
    protected String getMappingsSms2(final Namespaces theNamespaces, final Function<TriplesMap, DatasourceMappingSerializer> theSerializer) {
        // Sorting is on whole formatted lines, so prefixes order by name text. The separator puts
        // ";" on its own line followed by a blank line, and with no triples maps only the prefix
        // block remains.
        return theNamespaces.stream().map(p -> String.format("PREFIX %s: <%s>\n", p.prefix(), p.iri()))
                            .sorted()
                            .collect(Collectors.joining())
               + (theNamespaces.iterator().hasNext() ? "\n" : "")
               + getMetadata().getTriplesMaps()
                              .stream()
                              .map(theSerializer)
                              .map(DatasourceMappingSerializer::serialize)
                              .collect(Collectors.joining("\n;\n\n"));
    }

    /**
     * Each translator gets its own value generator factory, and the silent flag is passed through
     * unchanged.
     */
    protected VirtualTranslator newVirtualTranslator(RelBuilderContext relBldCtx, boolean silent) {
        return new LocalJoinUnionVirtualTranslator(relBldCtx, mMappedPredicateIndex, getMetadata(), mRelExecutor, new ValueGeneratorFactory.ValueGeneratorFactoryImpl(), silent);
    }

    @Override
    public PlanNode translate(IRI iri, PlanNode body, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent) {
        RelBuilderContext relBldCtx = new RelBuilderContext(mFrameworkConfig, mMetadata.iri(), mMetadata.getDialect(), varNames, varAllocator, mMetadata.getUnionStrategy());
        LocalFallbackTranslator translator = new LocalFallbackTranslator(newVirtualTranslator(relBldCtx, silent));
        // The translator visits the plan body, and its result is converted back into a plan node.
        body.accept(translator);
        return translator.getResult().toPlanNode();
    }

    @Override
    public double estimatedTripleCount() {
        final RelBuilderContext relBldCtx = new RelBuilderContext(mFrameworkConfig, mMetadata.getDialect());
        // Each triples map adds its count of predicate-object maps times its query's estimated row
        // count: 3 such maps over a 1000-row estimate add 3000.
        return mMetadata.getTriplesMaps().stream()
                        .mapToDouble(triplesMap -> triplesMap.getPredicateObjectMaps().size() *
                                                   relBldCtx.metadataQuery(mq -> mq.getRowCount(triplesMap.getQuery().getRelNode())))
                        .sum();
    }

    @Override
    public StatementSource getStatementSource(Kernel kernel, final ConnectableIndexConnection conn) {
        PlanVarInfo.Builder varInfo = new PlanVarInfo.Builder();
        ScanNode scanNode = PlanNodes.scan(Expressions.variable(varInfo.addVar("subject")),
                                           Expressions.variable(varInfo.addVar("predicate")),
                                           Expressions.variable(varInfo.addVar("object")));

        // Optional.get throws NoSuchElementException when no registered service can evaluate this
        // graph's IRI.
        Service vgService = kernel.getServiceRegistry()
                                  .canEvaluate(mMetadata.iri(), entry -> true)
                                  .get();

        PlanNode serviceNode = PlanNodes.serviceOf(new LogicalServiceQuery(vgService, mMetadata.iri(), scanNode));
        // Binding the context variable to the graph IRI gives every scanned triple this graph as
        // its fourth term.
        PlanNode bindContext = PlanNodes.bind().bindTo(varInfo.addVar("context"), Expressions.constant(mMetadata.iri()))
                                        .arg(serviceNode).build();

        QueryEngine sparqlEngine = new QueryEngine(conn,
                                                   kernel.getMemoryContext(),
                                                   kernel.getServiceRegistry(),
                                                   GraphFilters.allowAll(),
                                                   conn.getConnectionProperties());

        IndexConnection idxConn = conn.as(IndexConnection.class).get();

        // The plan and query sit inside suppliers, so nothing runs until statements() is called,
        // and each call runs the query again.
        return new VirtualGraphStatementSource(() -> sparqlEngine.executeGraphPlan(
                                                 () -> Plan.create(bindContext, QueryDataset.DEFAULT, varInfo.build()),
                                                 Namespaces.DEFAULT,
                                                 null), // null: the execution context's silent monitor
                                               idxConn.getReader().getMappings());
    }

    /**
     * Inner, not static, because estimatedCount delegates to the enclosing graph's estimate.
     */
    class VirtualGraphStatementSource extends AbstractStatementSource implements QuadSource {

        private final Supplier<GraphQueryResult> mExecuteSpoQuery;
        private final MappingDictionary mDict;

        VirtualGraphStatementSource(final Supplier<GraphQueryResult> theExecuteSpoQuery,
                                    final MappingDictionary theDict) {
            mExecuteSpoQuery = theExecuteSpoQuery;
            mDict = theDict;
        }

        @Override
        public StatementIterator statements() {
            return StatementIterators.create(CloseableIterator.toCloseable(mExecuteSpoQuery.get()), Namespaces.DEFAULT);
        }

        @Override
        public CloseableIterator<Quad> iterator() {
            // Each term of a statement goes through mDict.add, and the four results form the quad
            // in subject, predicate, object, context order.
            return CloseableIterator.transform(
                    statements(),
                    stmt -> Quads.create(mDict.add(stmt.subject()),
                                         mDict.add(stmt.predicate()),
                                         mDict.add(stmt.object()),
                                         mDict.add(stmt.context())));
        }

        @Override
        public long estimatedCount() {
            // The double estimate is truncated toward zero by the cast.
            return (long) estimatedTripleCount();
        }

        @Override
        public boolean containsVirtual() {
            return true;
        }
    }
}
