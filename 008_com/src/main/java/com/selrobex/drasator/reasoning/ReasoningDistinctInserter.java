/*
 * A plan optimizer that deduplicates results under reasoning. After the inherited visiting pass,
 * deduplicate rewrites the root: it strips any slice, reduced and distinct nodes, projects away
 * anonymous variables, adds a distinct unless the projection sits over a group or path, and puts
 * the slice back. The visitor it supplies applies the same deduplicate to group arguments, to path
 * patterns and start/end patterns, and to bind arguments whose bindings contain a zero-argument
 * function. Describe plans are left unchanged.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.reasoning.blackout.BaseReasoningOptimizingVisitor;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Inserts a distinct node on top of the query plan and on top of the arguments of group, path
 * and some bind nodes, projecting away anonymous variables where needed.
 */
public class ReasoningDistinctInserter extends VisitingPlanNodeOptimizer {

    /**
     * Argument types under a projection for which no distinct is added at that level.
     */
    private static final EnumSet<PlanNodeType> NODES_WITH_DISTINCT = EnumSet.of(PlanNodeType.Group, PlanNodeType.Path);


    @Override
    public String name() {
        return "reasoning.dedup";
    }

    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {

        // The inherited pass runs first. Deduplication then uses the context's variable info to
        // judge anonymity, while the plan keeps the var info of that result.
        OptimizationResult opt = super.optimize(theNode, theContext);

        PlanVarInfo varInfo = opt.getVarInfo();

        return new OptimizationResult(Plan.create(deduplicate(opt.getPlanNode(), theContext.getPlanVarInfo()),
                                                  opt.getPlan().getQueryDataset(),
                                                  varInfo), opt.getReuseFunction());
    }


    private PlanNode deduplicate(PlanNode theNode, PlanVarInfo theInfo) {

        if (theNode instanceof DescribePlanNode) {
            // describe queries are left as they are
            return theNode;
        }

        SlicePlanNode sliceNode = null;
        if (theNode instanceof SlicePlanNode) {
            // dedup beneath the slice, then put the slice back on top
            sliceNode = (SlicePlanNode) theNode;
            theNode = sliceNode.getArg();
        }

        // The reduced node is unwrapped and not put back, so the result holds either a distinct or
        // nothing in its place.
        boolean hasReduced = theNode instanceof ReducedPlanNode;


        if (hasReduced) {
            ReducedPlanNode reducedNode = (ReducedPlanNode) theNode;
            theNode = reducedNode.getArg();
        }

        if (theNode instanceof DistinctPlanNode) {
            // no redundant distinct conditions please
            theNode = ((DistinctPlanNode) theNode).getArg();
        }

        // For example, a node with vars {1,2,3} where 3 is anonymous becomes a projection of
        // [1,2]; if none is anonymous, the node is returned unchanged and is still not a
        // projection.
        if (!(theNode instanceof ProjectionPlanNode)) {
            theNode = addProjection(theNode, theInfo);
        }

        // A projection over a group or path gets no distinct here; every other node, including a
        // non-projection left by addProjection, is wrapped in one.
        if (!(theNode instanceof ProjectionPlanNode && NODES_WITH_DISTINCT.contains(((ProjectionPlanNode) theNode).getArg().getType()))) {
            theNode = PlanNodes.distinct(theNode);
        }

        if (sliceNode != null) {
            // The slice is rebuilt around the new node and keeps all its other fields.
            theNode = sliceNode.toBuilder().arg(theNode).build();
        }

        return theNode;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new BaseReasoningOptimizingVisitor() {
            @Override
            protected PlanNode transform(GroupPlanNode theNode) {
                // Group arguments are always transformed and then deduplicated.
                return theNode.toBuilder()
                              .arg(optimizeChild(theNode.getArg(), true))
                              .build();
            }

            @Override
            protected PlanNode transform(PathPlanNode theNode) {
                // The path itself is always deduplicated; its start and end are handled only when
                // they are pattern terminals, each keeping its variable.
                PathPlanNode.PathPlanNodeBuilder aBuilder = theNode.toBuilder()
                                                                   .path(optimizeChild(theNode.getPath(), true));

                if (theNode.getPathStart() instanceof PatternPathTerminal) {
                    PlanNode aStartPattern = optimizeChild(((PatternPathTerminal) theNode.getPathStart()).getPattern(), true);

                    aBuilder = aBuilder.pathStart(new PatternPathTerminal(theNode.getPathStart().getVariable(), aStartPattern));
                }

                if (theNode.getPathEnd() instanceof PatternPathTerminal) {
                    PlanNode aEndPattern = optimizeChild(((PatternPathTerminal) theNode.getPathEnd()).getPattern(), true);

                    aBuilder = aBuilder.pathEnd(new PatternPathTerminal(theNode.getPathEnd().getVariable(), aEndPattern));
                }

                return aBuilder.build();
            }

            @Override
            protected PlanNode transform(BindPlanNode theNode) {
                // The argument is deduplicated only when some binding expression contains a
                // zero-argument function; otherwise it is only transformed.
                return theNode.toBuilder()
                              .arg(optimizeChild(theNode.getArg(),
                                                 theNode.getBindings().values().stream().anyMatch(PlanUtil::containsZeroArgFunction)))
                              .build();
            }

            private PlanNode optimizeChild(final PlanNode theChild, boolean theShouldDedupe) {
                // The child is transformed by this same visitor first, so nested groups, paths and
                // binds are handled before the child itself is deduplicated.
                PlanNode optimizedChild = TransformingPlanNodeVisitor.transform(theChild, this);
                return theShouldDedupe ? deduplicate(optimizedChild, theContext.getPlanVarInfo()) : optimizedChild;
            }
        };
    }

    private PlanNode addProjection(PlanNode theNode, PlanVarInfo theInfo) {
        Set<Integer> aVars = theNode.getAllVars();

        List<Integer> aQueryVars = aVars.stream()
                                        .filter(v -> !theInfo.isAnonymous(v))
                                        .collect(Collectors.toList());

        // containsAll fails exactly when some variable is anonymous; if all are anonymous, the
        // projection is empty.
        if (!aQueryVars.containsAll(aVars)) {
            return PlanNodes.projection(Projection.of(aQueryVars), theNode);
        }
        else {
            return theNode;
        }
    }
}
