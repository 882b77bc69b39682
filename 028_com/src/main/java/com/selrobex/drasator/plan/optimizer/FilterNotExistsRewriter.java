package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.google.common.collect.Ordering;
import com.drasator.stark.impl.BooleanLiteral;

import java.util.Optional;

/**
 * Rewrites a <code>FILTER NOT EXISTS</code> into a left outer join of the filtered node with the body of the
 * <code>NOT EXISTS</code>, followed by a filter that keeps only the solutions in which a variable that is assuredly
 * bound by the body remains unbound. If no suitable variable of the body can be used, an auxiliary variable is bound
 * in the body for this purpose and projected away afterwards.
 */
@OptionalOptimizer
public class FilterNotExistsRewriter extends VisitingPlanNodeOptimizer {
    @Override
    public String name() {
        return "filters.notexists";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new SortKeyVisitor() {
            @Override
            protected PlanNode transform(FilterPlanNode theNode) {
                // The argument is transformed first so the rewrite works on the already optimized
                // child, which getNode() then returns.
                theNode.getArg().accept(this);

                PlanNode aArg = getNode();

                Expression aExpr = theNode.getConstraint();

                // Only a constraint that is exactly NOT(EXISTS ...) qualifies; any other
                // constraint, including one that merely contains a NOT EXISTS, stays an ordinary
                // filter.
                Exists aExists = aExpr instanceof Not && ((Not)aExpr).getArg() instanceof Exists ? (Exists) ((Not)aExpr).getArg() : null;

                if (aExists != null) {
                    PlanNode aResult = rewriteNotExists(aArg, aExists.getNode());

                    if (aResult != null) {
                        // The rewritten subtree is new, so its costs are computed before it
                        // replaces the filter.
                        return theContext.getCosts().costOf(aResult);
                    }
                }

                // When the child did not change, the original node is returned so no new node is
                // built.
                return aArg == theNode.getArg() ? theNode : theNode.toBuilder().arg(aArg).build();
            }

            private PlanNode rewriteNotExists(PlanNode theOuterNode, PlanNode theLookupNode) {
                // A null result tells transform to keep the original filter.
                if (!FilterExistsRewriter.safeToRewrite(theOuterNode, theLookupNode)) {
                    return null;
                }

                // try to pick one of the existing assuredly bound variables
                Optional<Integer> aNotBoundVar = pickNotBoundVar(theOuterNode, theLookupNode, theContext.getPlanVarInfo());

                // todo: don't bother optimizing the exists branch, if a join is used, this should be a reusable subquery.
                OptimizationResult aLookupResult = optimizeBody(theLookupNode);
                // The body is optimized before an aux var is chosen, so createAuxVar sees the
                // variables of the optimized body.
                theLookupNode = aLookupResult.getPlanNode();

                // if we couldn't pick an existing var, add an additional 'aux' var as the 'not bound' identifier
                int aVar;
                if (aNotBoundVar.isPresent()) {
                    aVar = aNotBoundVar.get();
                }
                else {
                    // The aux var is bound to true in every body solution, so after the left outer
                    // join it is unbound exactly when no body solution matched the outer solution.
                    aVar = createAuxVar(theOuterNode, theLookupNode);

                    // A bind does not change the number of solutions, so the body cardinality is
                    // carried over unchanged.
                    theLookupNode = PlanNodes.bind()
                                             .bindTo(aVar, Expressions.constant(BooleanLiteral.TRUE))
                                             .arg(theLookupNode)
                                             .cardinality(theLookupNode.getCardinality())
                                             .build();
                }

                PlanNode aArg = optimizeOuter(theOuterNode, theLookupNode);

                // optimizeOuter yields null only when outer and body share no variable; the filter
                // is then kept as is.
                if (aArg == null) {
                    return null;
                }
                PlanNode aResult;
                // The filter goes beneath the sort, so the join's sort order is preserved in the
                // output.
                if (aArg.getType() == PlanNodeType.Sort) {
                    // if the output is sorted, we need to preserve the sort type
                    SortPlanNode aSort = (SortPlanNode) aArg;
                    aResult =  aSort.toBuilder().arg(notBoundFilter(aVar, aSort.getArg())).build();
                }
                else {
                    aResult = notBoundFilter(aVar, aArg);
                }

                // combine our reuse function with the one of the optimized lookup
                this.mReuseFunction = ReuseDecisionFunctions.combine(mReuseFunction, aLookupResult.getReuseFunction());

                // The aux var is not an outer variable, so it is projected away; the output then
                // has exactly the outer variables again.
                return aNotBoundVar.isPresent() ? aResult
                                                : PlanNodes.projection(Projection.project(ProjectionExpression.of(theOuterNode.getAllVars())), aResult);
            }

            private FilterPlanNode notBoundFilter(int theVar, PlanNode theArg) {
                return PlanNodes.filter(Expressions.not(Expressions.bound(Expressions.variable(theVar))), theArg);
            }

            private OptimizationResult optimizeBody(PlanNode theExistsBody) {
                return ExistsExpressionOptimizer.fullOptimize(theExistsBody, theContext);
            }

            private PlanNode optimizeOuter(PlanNode theLeft, PlanNode theRight) {
                Costs aCosts = theContext.getCosts();

                // merge joins on sorted inputs and hash joins are only considered when the right is not simple
                // or the left is bigger than the right; otherwise only the bind join is considered.
                boolean aTryPipelineBreakers = !isSimple(theRight) || theLeft.getCardinality().value() > theRight.getCardinality().value();

                PlanNode aJoin = null;

                JoinPlanNode.JoinNodeBuilder aBuilder = PlanNodes.join().leftOuter();

                // The left's single sort key is taken before InitSortTypeOptimizer runs, so
                // sortIfNeeded can restore that order after a merge join.
                final int aPreviousSortKey = theLeft.getSortType().getSingleSortKey();

                PlanNode aLeft = new InitSortTypeOptimizer().optimizeNode(theLeft, theContext);
                PlanNode aRight = new InitSortTypeOptimizer().optimizeNode(theRight, theContext);

                for (int aJoinKey : OptimizerUtil.getCommonVars(aLeft, aRight)) {
                    // if both sides are already sorted by the preferred join key, use a merge join directly
                    if (SortType.by(aJoinKey).isCompatible(this.mPreferredSortKeys.getVarNames()) &&
                        aPreviousSortKey == aJoinKey &&
                        theRight.getSortType().getSingleSortKey() == aJoinKey) {

                        return aBuilder.merge()
                                       .left(theLeft)
                                       .right(theRight)
                                       .joinKey(aJoinKey)
                                       .build();
                    }

                    // try merge join
                    if (OptimizerUtil.canMergeJoin(aJoinKey, aLeft, aRight)) {
                        // Merge candidates use the sort-initialized aLeft/aRight, while bind and
                        // hash candidates use the original inputs.
                        JoinPlanNode aMergeJoin =  aBuilder.merge()
                                                           .left(aLeft)
                                                           .right(aRight)
                                                           .joinKey(aJoinKey)
                                                           .build();

                        // we can only keep the previous sort for a -- single -- key
                        aJoin = pickCheaper(aJoin, sortIfNeeded(aMergeJoin, aPreviousSortKey), aCosts);
                    }

                    // A bind join is added for every common var, so aJoin is non-null whenever at
                    // least one common var exists.
                    aJoin = pickCheaper(aJoin,
                                        aBuilder.bind()
                                                .left(theLeft)
                                                .right(theRight)
                                                .joinKey(aJoinKey)
                                                .build(),
                                        aCosts);

                    if (aTryPipelineBreakers) {

                        // left is sorted by the join key, sort the right
                        if (aLeft.getSortType().isCompatible(aJoinKey)) {
                            JoinPlanNode aMergeJoin = aBuilder.merge()
                                                              .left(aLeft)
                                                              .joinKey(aJoinKey)
                                                              .right(sort(aRight, aJoinKey))
                                                              .build();

                            aJoin = pickCheaper(aJoin, sortIfNeeded(aMergeJoin, aPreviousSortKey), aCosts);
                        }

                        // right is sorted by the join key, sort the left
                        if (aRight.getSortType().isCompatible(aJoinKey)) {
                            JoinPlanNode aMergeJoin = aBuilder.merge()
                                                              .right(aRight)
                                                              .joinKey(aJoinKey)
                                                              .left(sort(aLeft, aJoinKey))
                                                              .build();
                            aJoin = pickCheaper(aJoin, sortIfNeeded(aMergeJoin, aPreviousSortKey), aCosts);
                        }

                        // no ordering - hash join
                        // TODO: consider memory restrictions before building hash tables
                        aJoin = pickCheaper(aJoin,
                                            aBuilder.hash()
                                                    .left(theLeft)
                                                    .right(theRight)
                                                    .joinKey(aJoinKey)
                                                    .build(),
                                            aCosts);
                    }
                }

                // Only reached with no common vars, since the loop then never ran.
                if (aJoin == null) {
                    return null;
                }

                return new SetOperatorSortType(mPreferredSortKeys).optimizeNode(aJoin, theContext);
            }

            private PlanNode sortIfNeeded(PlanNode theNode, final int theSortKey) {
                // A re-sort happens only when the left had a single sort key (negative means
                // none), that key is preferred, and the join output is not already compatible with
                // the preferred keys.
                if (theSortKey >= 0 && mPreferredSortKeys.getVarNames().contains(theSortKey) && !theNode.getSortType().isCompatible(mPreferredSortKeys.getVarNames())) {
                    return sort(theNode, theSortKey);
                }

                return theNode;
            }

            private PlanNode sort(PlanNode theNode, int theSortKey) {
                // An existing sort node is re-keyed instead of being wrapped, so two sorts never
                // sit directly on top of each other, which FixJoinType asserts.
                return theNode instanceof SortPlanNode ?
                       ((SortPlanNode) theNode).toBuilder()
                                               .sort(theSortKey)
                                               .build() :
                       PlanNodes.sort(theNode, theSortKey);
            }

            private PlanNode pickCheaper(PlanNode theOne, PlanNode theOther, Costs theCosts) {
                if (theOne == null) {
                    return theOther;
                }

                // On equal cost the later candidate, theOther, wins.
                return theCosts.costOf(theOne).getCost() < theCosts.costOf(theOther).getCost() ? theOne : theOther;
            }

            private boolean isSimple(PlanNode theExistsBody) {
                // Scopes are expanded first, so a scope around a single scan still counts as
                // simple.
                PlanNode aBody = ScopeExpand.expand(theExistsBody);
                switch (aBody.getType()) {
                    case Scan:
                    case Singleton:
                        return true;
                    default:
                        return false;
                }
            }

            private Optional<Integer> pickNotBoundVar(PlanNode theOuterNode, PlanNode theLookupNode, PlanVarInfo theVarInfo) {
                // An assured body var is bound in every body solution, so it is unbound after the
                // outer join only when nothing matched. It must not be an outer var, or the outer
                // binding would keep it bound. The first match in getAssuredVars order is used.
                return Streams.stream(theLookupNode.getAssuredVars())
                    .filter(theVar -> !theOuterNode.getAllVars().contains(theVar) &&
                                      (theVarInfo.isInProjection(theVar) || theVarInfo.isUsed(theVar)))
                    .findFirst();
            }

            private int createAuxVar(PlanNode theOuterNode, PlanNode theLookupNode) {
                // Starts above the largest body var id and then skips outer var ids, e.g. body
                // {2,5} and outer {6,7} give 8. An empty body starts at 0. The result is never a
                // var of either side.
                int aStart = theLookupNode.getAllVars().isEmpty() ? 0 : 1 + Ordering.natural().max(theLookupNode.getAllVars());

                int i = aStart;
                while (theOuterNode.getAllVars().contains(i)) {
                    ++i;
                }

                return i;
            }

            @Override
            protected boolean updatedVars() {
                // Returns true because the rewrite can introduce an aux var and a projection.
                return true;
            }
        };
    }
}
