/*
 * Gives one database connection its view of virtual graphs. During query optimization it gives the
 * reasoner a checker that marks classes and properties as empty when no virtual mapping can
 * produce them, and registers the transparency rewriter, coalescing and join pruning stages plus
 * the external compute optimizer. export turns virtual named graphs into statement sources from
 * the secured registry, or, for a materialization sink, hands the sink one external compute job
 * per graph. generateDataModel builds a model from the available graphs of this database when
 * options ask for it. After close, the methods that check isOpen throw IllegalStateException.
 */
package com.selrobex.drasator.virtual;

import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.plan.optimizer.EmptyNodeOptimize;
import com.selrobex.drasator.plan.optimizer.InitSortTypeOptimizer;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.util.MaterializationSink;
import com.selrobex.drasator.util.Sink;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.externalcompute.ExternalComputeOptimizer;
import com.selrobex.drasator.virtual.externalcompute.ExternalComputeOptions;
import com.selrobex.drasator.virtual.externalcompute.ExternalComputeSinkExecutor;
import com.selrobex.drasator.virtual.opt.CoalesceVirtualServiceQueries;
import com.selrobex.drasator.virtual.opt.PruneVirtualGraphJoins;
import com.selrobex.drasator.virtual.opt.VirtualTransparencyRewriter;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.model.VirtualGraphDataModelGenerator;
import com.selrobex.tx.api.Transaction;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * A {@link ConnectableConnection} implementation which handles the internals of virtual graph integration with Drasator.
 *
 */
final class VirtualGraphConnectableConnection implements ConnectableConnection {

    private final Kernel mKernel;

    private final VirtualGraphRegistry mSecuredRegistry;

    private final VirtualGraphRegistry mUnsecuredRegistry;

    private final VirtualGraphService mService;

    private final ConnectableIndexConnection mIdxConn;

    private final boolean mVirtualTransparency;

    private final ReasonerConnection mReasonerConnection;

    private final String mDatabaseName;

    /**
     * Only set by close; as, optimize, getConnectionProperties and join check it through isOpen,
     * while the export methods do not.
     */
    private boolean mClosed = false;


    VirtualGraphConnectableConnection(Kernel theKernel, VirtualGraphRegistry theSecuredRegistry, VirtualGraphRegistry theUnSecuredRegistry,
                               VirtualGraphService theService, ConnectableIndexConnection idxConn, boolean virtualTransparency, @Nullable ReasonerConnection reasonerConnection, String theDatabaseName) {
        mKernel = theKernel;
        mSecuredRegistry = theSecuredRegistry;
        mUnsecuredRegistry = theUnSecuredRegistry;
        mService = theService;
        mIdxConn = idxConn;
        mVirtualTransparency = virtualTransparency;
        mReasonerConnection = reasonerConnection;
        mDatabaseName = theDatabaseName;
    }

    @Override
    public <T> Optional<T> as(Class<T> theType) {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // Returns this connection only when it already is an instance of the requested type; no
        // adapters are created.
        return theType.isInstance(this) ? Optional.of((T) this) : Optional.empty();
    }

    @Override
    public boolean isOpen() {
        return ! mClosed;
    }

    @Override
    public void close() throws Exception {
        if (!mClosed) {

            mClosed = true;
        }
    }

    @Override
    public Set<String> getQueryRewritings() {
        // The reported rewriting matches the VirtualTransparencyRewriter added in optimize, which
        // is added whether or not the flag is set.
        if(mVirtualTransparency) {
            return ImmutableSet.of("virtual.transparency");
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");
        Preconditions.checkNotNull(theOptimizationPipeline, "Cannot provide a null pipeline");

        // allow the reasoner to make decisions about empty clauses based on the virtual graph mappings.
        if (mReasonerConnection != null) {
            // The checker reads the secured registry once, at construction, so it reflects the
            // mappings registered when optimize is called.
            mReasonerConnection.setExternalEmptyTermChecker(new VirtualGraphMappingEmptyTermChecker(mSecuredRegistry));
        }

        OptimizationPipeline.PipelineStageBuilder thePipelineStageBuilder = theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.PreOptimization);
        // The transparency rewriter gets the unsecured registry, unlike the empty-term checker and
        // the export methods, which use the secured one.
        addOptimizers( thePipelineStageBuilder, new VirtualTransparencyRewriter(mUnsecuredRegistry, mService));
        // a COPY or ADD under external compute hints is marked for materialization on that compute
        thePipelineStageBuilder.addFirst(new ExternalComputeOptimizer());
    }


    @VisibleForTesting
    static void addOptimizers(OptimizationPipeline.PipelineStageBuilder thePipelineStageBuilder, VirtualTransparencyRewriter vtRewriter) {
        // PruneVirtualGraphJoins is placed relative to CoalesceVirtualServiceQueries, which is
        // only in the stage after the preceding call, so these calls must keep their order.
        thePipelineStageBuilder.addBefore(InitSortTypeOptimizer.class, vtRewriter)
                               // COALESCE PATTERNS
                               .addAfter(EmptyNodeOptimize.class, new CoalesceVirtualServiceQueries())
                               .addBefore(CoalesceVirtualServiceQueries.class, new PruneVirtualGraphJoins());
    }

    @Override
    public Options getConnectionProperties() {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");
        return Options.empty();
    }

    @Override
    public void join(Transaction theTransaction) {
        // Only checks that the connection is open; the transaction is not used.
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");
    }

    @Override
    public Optional<StatementSource> export(Collection<Resource> theNamedGraphs) throws DrasatorException {
        List<StatementSource> aSources = Lists.newArrayList();
        // Non-virtual contexts are ignored; for example, three contexts of which two are virtual
        // give a concatenation of two sources.
        for(Resource aContext : theNamedGraphs) {
            if(Values.isVirtual(aContext)) {
                StatementSource statementSource = mSecuredRegistry.getStatementSource((IRI) aContext, mIdxConn, mKernel);
                aSources.add(statementSource);
            }
        }

        // A single source is returned as is rather than wrapped in a concatenation; no virtual
        // context gives an empty result.
        if(aSources.size() == 1) {
            return Optional.of(aSources.get(0));
        } else if(aSources.isEmpty()) {
            return Optional.empty();
        } else{
            return Optional.of(StatementSources.concat(aSources));
        }
    }

    /**
     * A materialization sink takes the virtual graphs: each is materialized into this database by a job on the
     * external compute that the sink's options name.
     */
    @Override
    public Optional<StatementSource> export(Collection<Resource> theNamedGraphs, Sink theSink, CancelCheck theCancelCheck) throws DrasatorException {
        // Any other sink is treated like a plain export and gets statement sources back.
        if (!(theSink instanceof MaterializationSink)) {
            return export(theNamedGraphs);
        }
        // Writes the target name into the sink's own options, which each executor later receives,
        // so it must be set before the jobs are handed over.
        theSink.options().set(ExternalComputeOptions.TARGET_DATABASE_NAME, mDatabaseName);
        for (Resource aContext : theNamedGraphs) {
            if (Values.isVirtual(aContext)) {
                // The graph is looked up now, but the executor is only built when the sink calls
                // the supplier.
                ExtendedVirtualGraph aGraph = mSecuredRegistry.getGraph((IRI) aContext);
                theSink.accept(() -> new ExternalComputeSinkExecutor(mKernel, aGraph, mService, theSink.options(),
                                                                     mSecuredRegistry.getDataSource(aGraph.getDataSourceIri()), theCancelCheck));
            }
        }
        // Empty because the data reaches the sink through the executors, not through a returned
        // source.
        return Optional.empty();
    }

    @Override
    public boolean canExport(Resource theNamedGraph) throws DrasatorException {
        // Blank nodes and literals are never exportable; an IRI must be registered in the secured
        // registry.
        return theNamedGraph instanceof IRI && mSecuredRegistry.contains((IRI) theNamedGraph);
    }

    /**
     * EmptyTermChecker implementation that checks terms against mappings in the virtual graph store.
     */
    private static class VirtualGraphMappingEmptyTermChecker implements EmptyTermChecker {

        // Set of all terms (constant predicate and class names) that are mapped.
        private final Set<String> mMappedPredicates;
        /**
         * True when any mapped predicate or class is not a constant, which disables every empty
         * answer.
         */
        private final boolean mContainsVariable;

        VirtualGraphMappingEmptyTermChecker(VirtualGraphRegistry registry) {
            MutableBoolean mutableContainsVariable = new MutableBoolean(false);
            // One flag object is shared by both calls, so a non-constant map among either the
            // predicates or the classes sets it; the union mixes property and class names in one
            // set.
            mMappedPredicates = Sets.union(extractConstants(registry.getAllMappedPredicates(), mutableContainsVariable), extractConstants(registry.getAllMappedClasses(), mutableContainsVariable));
            mContainsVariable = mutableContainsVariable.booleanValue();
        }

        // Returns IRIs from term maps that represent constants. Set 'containsVariable' to true if any variable detected.
        private static Set<String> extractConstants(Set<PrimitiveTermMap> termMaps, MutableBoolean containsVariable) {
            // The cast below is only reached for maps whose type is CONSTANT; every other map is
            // dropped and only sets the flag.
            return termMaps.stream()
                    .filter(tm -> {
                        if (tm.getType() == TermMap.TermMapType.CONSTANT) {
                            return true;
                        } else {
                            containsVariable.setTrue();
                            return false;
                        }
                    })
                    .map(tm -> Value.lex(((ConstantTermMap) tm).getConstant()))
                    .collect(Collectors.toSet());
        }

        // Determines if the given term is empty.
        private boolean isEmpty(String term) {
            // With a non-constant mapping any term might be produced, so nothing can be ruled out.
            // Example: constants {p1, C1} and no variable maps give isEmptyProperty("p2") true and
            // "p1" false; adding one non-constant map makes both false.
            if (mContainsVariable) {
                return false;
            } else {
                return ! mMappedPredicates.contains(term);
            }
        }

        @Override
        public boolean isEmptyType(String type) {
            return isEmpty(type);
        }

        @Override
        public boolean isEmptyProperty(String property) {
            return isEmpty(property);
        }

        @Override
        public void close() {

        }
    }

    public Optional<DataModelBuilder> generateDataModel(DataModelBuilder model, Options options) {
        // only generate a virtual model when specifically requested or the option had been explicitly set
        if (options.get(DataModelGeneratorOptions.INPUT_FORMAT).equals(DataModelFormat.VIRTUAL) ||
            options.get(DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL)) {

            // Keeps graphs whose database is this one or "*" and that are available, then resolves
            // each name to a term and fetches the full graph from the secured registry.
            List<ExtendedVirtualGraph> vgs = mSecuredRegistry.getVirtualGraphInfos()
                    .stream()
                    // VGs available to all databases have a db of *
                    .filter(vg -> vg.getDatabase().equals("*") || vg.getDatabase().equals(mDatabaseName))
                    .filter(VirtualGraphInfo::isAvailable)
                    .map(VirtualGraphInfo::getName)
                    .map(VirtualGraph::term)
                    .map(mSecuredRegistry::getGraph)
                    .collect(Collectors.toList());

            // The generator fills the caller's builder and returns it, wrapped in the result.
            return Optional.of((new VirtualGraphDataModelGenerator(vgs).generate(model, options)));
        }

        return Optional.empty();
    }

}
