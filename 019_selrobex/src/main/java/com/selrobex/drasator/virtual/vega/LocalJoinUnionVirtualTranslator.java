package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

/**
 * Base implementation of {@link VirtualTranslator} which works from
 * a {@link MappedPredicateIndex}.
 * <br><br>
 * Performs a local join using a {@link CqToLocalScope} instance.
 */
public class LocalJoinUnionVirtualTranslator extends VirtualTranslator {
    protected final RelBuilderContext mRelBldCtx;
    protected final MappedPredicateIndex mMappedPredicateIndex;
    protected final VirtualGraphMetadata mMetadata;
    protected final RelExecutor mRelExecutor;
    protected final ValueGeneratorFactory mValueGeneratorFactory;
    protected final boolean mSilent;

    /**
     * Constructor
     *
     * @param relBldCtx            the context for building RelNodes
     * @param mappedPredicateIndex the mapped predicate index
     * @param metadata             the virtual graph metadata
     * @param relExecutor          executes RelNode trees
     * @param theValueGeneratorFactory Value generators
     * @param silent True if the resulting PlanNodes should be SILENT
     */
    public LocalJoinUnionVirtualTranslator(final RelBuilderContext relBldCtx,
                                    final MappedPredicateIndex mappedPredicateIndex,
                                    final VirtualGraphMetadata metadata,
                                    final RelExecutor relExecutor,
                                    final ValueGeneratorFactory theValueGeneratorFactory,
                                    final boolean silent) {
        mRelBldCtx = relBldCtx;
        mMappedPredicateIndex = mappedPredicateIndex;
        mMetadata = metadata;
        mRelExecutor = relExecutor;
        mValueGeneratorFactory = theValueGeneratorFactory;
        mSilent = silent;
    }

    protected PlanNode toVirtualServiceQuery(final RelQuery q) {
        return PlanNodes.service()
                .silent(mSilent)
                .query(new VirtualServiceQuery(mRelBldCtx, null, q, mMetadata, mRelExecutor, mValueGeneratorFactory, true))
                .build();
    }

    @Override
    public final PlanNode toPlanNode(RelQuery q) {
        if (q instanceof UnionRelQuery) {
            // Each union argument is translated on its own and the results are combined pairwise;
            // a union with no arguments becomes an empty plan node.
            return ((UnionRelQuery) q).getArgs().stream().map(this::toPlanNode).reduce(PlanNodes::union).orElse(PlanNodes.empty());
        }
        else if (q instanceof ToPlanNode) {
            // Passes this method back in so that queries nested inside the node are translated by
            // the same rules.
            return ((ToPlanNode) q).toPlanNode(this::toPlanNode);
        }
        else if (q instanceof ConjunctiveQuery) {
            final TranslationResult tr = cqToTranslationResult((ConjunctiveQuery) q);
            // The local join may already produce a plan node; only a remaining relational query is
            // sent as a virtual service query.
            return tr.getType() == TranslationResult.Type.PlanNode
                   ? tr.toPlanNode()
                   : toVirtualServiceQuery(tr.getRelQuery().get());
        }
        else {
            return toVirtualServiceQuery(q);
        }
    }

    @Override
    public TranslationResult translate(final Iterable<ScanNode> theScans) {
        final ScanMapper scanMapper = new ScanMapper(mRelBldCtx, mMappedPredicateIndex);
        final UnionRelQuery ucq = scanMapper.mapScans(theScans);
        // A single conjunctive query goes straight to the local join instead of being wrapped in a
        // one-argument union.
        if (ucq.size() == 1) {
            final RelQuery arg = Iterables.getLast(ucq.getArgs());
            if (arg instanceof ConjunctiveQuery) {
                return cqToTranslationResult((ConjunctiveQuery) arg);
            }
        }

        return TranslationResult.of(toPlanNode(ucq));
    }

    private TranslationResult cqToTranslationResult(final ConjunctiveQuery cq) {
        final CqToLocalScope joiner = new CqToLocalScope(mRelBldCtx, getAddNotNullFiltersVirtually(), cq);
        final List<RelQuery> queries = joiner.getQueries();
        if (queries.size() == 1) {
            return asTranslationResult(queries.get(0));
        }
        else {
            // Several queries from the joiner are joined locally as one scope of plan nodes.
            PlanNode node = PlanNodes.nodeOrScopeUnwrapped(PlanNodes.scopeOf(Lists.transform(queries, this::toPlanNode)));
            // Variables the joiner introduced only to link the queries are projected away so they
            // do not appear in the results.
            if (!joiner.getGeneratedJoinVariables().isEmpty()) {
                node = PlanNodes.projection(Projection.of(Sets.difference(node.getAllVars(), joiner.getGeneratedJoinVariables()))).arg(node).build();
            }
            return TranslationResult.of(node);
        }
    }

    /**
     * Returns a boolean indicating whether not null filters should occur virtually (as opposed to in SQL).
     * By default this is true but may be overwritten to tell the translator not to add them.
     *
     * @return true if BOUND filters should be added virtually, false otherwise
     */
    protected boolean getAddNotNullFiltersVirtually() {
        return true;
    }

    @Override
    protected boolean equals(final VirtualTranslator o) {
        // Translators of different classes never compare equal, even with the same metadata, since
        // a subclass may add not-null filters differently.
        if (!(getClass().equals(o.getClass()))) {
            return false;
        }

        return mMetadata.equals(((LocalJoinUnionVirtualTranslator)o).mMetadata);
    }
}
