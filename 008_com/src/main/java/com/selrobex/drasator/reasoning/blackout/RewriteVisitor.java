package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.base.Streams;
import com.selrobex.common.graph.GraphUtils;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.reasoning.RewritingStrategy;
import com.selrobex.drasator.reasoning.hints.ReasoningHints;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Base class to implement visitors that will rewrite {@link ScanNode}s in a {@link ScopeNode} */
public abstract class RewriteVisitor extends OptimizingVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RewriteVisitor.class);

    /**
     * An exception thrown during the generation of the query.
     */
    private Exception mException;

    /**
     * Whether reasoning is enabled, set by {@link #transform(HintNode)}
     */
    private Toggle mReasoning = Toggle.ON;

    private RewritingStrategy mRewritingStrategy;

    /**
     * Rewrite the input {@link PlanNode}
     *
     * @param theNode the node to visit, and optimize
     * @param theRewritingStrategy the strategy of rewriting
     * @param theContext the context
     * @return the optimized node
     */
    public PlanNode rewrite(final PlanNode theNode, final RewritingStrategy theRewritingStrategy, final OptimizationContext theContext) throws DrasatorException {
        // The strategy is kept in a field that transform reads, and hints can override it within
        // their subtrees.
        mRewritingStrategy = getDefaultRewritingMode(theRewritingStrategy, theContext);
        transform(theNode, this);
        return getCheckedNode();
    }

    private RewritingStrategy getDefaultRewritingMode(RewritingStrategy theRewritingStrategy, final OptimizationContext theContext) {
        return theRewritingStrategy;
    }

    private PlanNode getCheckedNode() {
        // An exception recorded during the transform surfaces here. A DrasatorException is rethrown
        // as is, and anything else is wrapped in one.
        if (mException != null) {
            Throwables.throwIfInstanceOf(mException, DrasatorException.class);
            throw new DrasatorException(mException);
        }
        return getNode();
    }

    @Override
    protected PlanNode transform(ScanNode theNode) {
        // A lone scan is wrapped in a scope so it goes through the same rewriting as scans inside
        // a scope.
        return transform(PlanNodes.scopeOf(theNode));
    }

    @Override
    protected PlanNode transform(ScopeNode theNode) {
        final ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = theNode.toBuilder();

        // per default we accept unknown nested children nodes
        List<PlanNode> aJoinedNodes = Lists.newArrayList(aScopeNodeBuilder.getJoined());

        List<ScanNode> aScans = Lists.newArrayListWithExpectedSize(theNode.getSize());

        // Joins are cleared and then re-added one by one after each child is visited, so the
        // builder ends up holding the transformed children in their original order.
        aScopeNodeBuilder.clearJoins();

        for (PlanNode aNode : aJoinedNodes) {
            aNode.accept(this);
            // NB: for path plan nodes, this is a problem, as they will be rewritten, and then the binding
            // information is invalid; we could update the var2binding ourselves, or ask the path plan node
            // to update the var2bindings
            aScopeNodeBuilder.join(getCheckedNode());
        }

        // With reasoning off, nested children are still transformed, but the scans stay as they
        // are.
        if (mReasoning == Toggle.OFF) {
            return aScopeNodeBuilder.build();
        }

        try {
            // A local copy is used so that a variable predicate forces per-scope rewriting only
            // for this scope.
            RewritingStrategy aRewritingStrategy = mRewritingStrategy;
            for (ScanNode aScan : theNode.getScans()) {
                aScans.add(aScan);

                // a variable predicate forces the scans of the scope to be rewritten together
                if (aScan.getPredicate().isVariable()) {
                    aRewritingStrategy = RewritingStrategy.PER_SCOPE;
                }
            }

            // The scans are removed here, and their rewritten forms are joined in their place.
            aScopeNodeBuilder.clearScans();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Rewriting\n {}\n, rewriting approach: {}", Joiner.on(System.lineSeparator()).join(aScans), aRewritingStrategy.name());
            }

            return aRewritingStrategy == RewritingStrategy.PER_PATTERN ? rewritePiecewise(aScans, aScopeNodeBuilder)
                   : rewriteTogether(aScans, aScopeNodeBuilder);
        }
        catch (UnsupportedQueryException e) {
            LOGGER.warn("Exception during query rewriting", e);
            // can't rewrite the query, so simply add the old scans back
            aScopeNodeBuilder.join(theNode.getScans());
        }
        catch (Exception e) {
            // The failure is recorded for getNode to rethrow. The scope built here has no scans
            // left.
            mException = e;
        }

        return aScopeNodeBuilder.build();
    }

    /**
     * Attempt to rewrite the scans together into a query
     */
    private PlanNode rewriteTogether(final Iterable<ScanNode> theScans, final ScopeNode.ScopeNodeBuilder theBuilder) throws Exception {
        // Scans are grouped by graph context. A null context becomes an empty Optional because
        // groupingBy rejects null keys.
        Map<Optional<QueryTerm>, List<ScanNode>> aGroupedScans = Streams.stream(theScans)
                                                                        .collect(Collectors.groupingBy(theScan -> theScan.getContext() == null ? Optional.<QueryTerm>empty()
                                                                                                                                               : Optional.of(theScan.getContext())));

        final List<PlanNode> aRewrites = Lists.newArrayList();
        for (Map.Entry<Optional<QueryTerm>, List<ScanNode>> aEntry : aGroupedScans.entrySet()) {
            SimpleJoinGraph aJoinGraph = new SimpleJoinGraph(aEntry.getValue());

            // Each connected component, meaning scans linked through shared variables, is
            // rewritten as one unit.
            Set<Set<PlanNode>> aConnectedComponents = GraphUtils.getConnectedComponents(aJoinGraph.getGraph());

            for (Set<PlanNode> aConnectedComponent : aConnectedComponents) {
                PlanNode aRewrite = rewriteScans(aConnectedComponent.stream().map(ScanNode.class::cast).collect(Collectors.toSet()));
                if (aRewrite != null && aRewrite.getType() != PlanNodeType.Empty) {
                    aRewrites.add(aRewrite);
                }
                else {
                    // If any component rewrites to nothing, the whole scope has no answers, so
                    // everything already joined is discarded.
                    return PlanNodes.empty();
                }
            }
        }

        // joined only once every group is rewritten, so a failure in a later group leaves no rewrite
        // beside the original scans joined back by transform
        theBuilder.join(aRewrites);
        return theBuilder.build();
    }

    /**
     * Attempt to rewrite each scan independently, adding the rewritten nodes to the scope builder
     */
    private PlanNode rewritePiecewise(final Iterable<ScanNode> theScans, final ScopeNode.ScopeNodeBuilder theBuilder) throws Exception {
        final List<PlanNode> aRewrites = Lists.newArrayList();
        for (ScanNode aScan : theScans) {
            PlanNode aRewrite = rewriteScans(Collections.singleton(aScan));
            if (aRewrite != null && aRewrite.getType() != PlanNodeType.Empty) {
                aRewrites.add(aRewrite);
            }
            else {
                // As with rewriting together, one empty pattern makes the whole scope empty.
                return PlanNodes.empty();
            }
        }

        theBuilder.join(aRewrites);
        return theBuilder.build();
    }

    /**
     * Replaces a path node by its path.
     */
    protected PlanNode pathVisit(final PathPlanNode theOldNode, final PathPlanNode.PathPlanNodeBuilder theBuilder) {
        return theOldNode.getPath();
    }

    @Override
    protected PlanNode transform(final HintNode theNode) {
        // Both values from the hint apply only within this subtree and are restored in finally.
        RewritingStrategy aPreviousStrategy = mRewritingStrategy;
        Toggle aPrevious = mReasoning;
        mRewritingStrategy = Hints.getHintValue(theNode, ReasoningHints.REWRITING_STRATEGY, mRewritingStrategy);
        mReasoning = Hints.getHintValue(theNode, ReasoningHints.REASONING, mReasoning);
        try {
            return super.transform(theNode);
        }
        finally {
            mRewritingStrategy = aPreviousStrategy;
            mReasoning = aPrevious;
        }
    }

    /**
     * Rewrite the set of ScanNodes
     *
     * @param theScans the scan nodes to rewrite
     * @return either a new SPARQL query, or a new plan node that will retrieve the values
     */
    protected abstract PlanNode rewriteScans(Collection<ScanNode> theScans) throws Exception;
}
