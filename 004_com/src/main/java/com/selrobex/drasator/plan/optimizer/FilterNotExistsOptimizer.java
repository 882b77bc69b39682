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
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.google.common.collect.Ordering;
import com.drasator.stark.impl.BooleanLiteral;

import java.util.Optional;

/**
 * Rewrites not-exists filters as a left outer join followed by a not-bound filter, when it is safe to do so.
 */
public class FilterNotExistsOptimizer extends VisitingPlanNodeOptimizer {

   /**
    * Name under which this optimizer is identified among the plan optimizers.
    */
   @Override
   public String name() {
      return "filters.notexists";
   }

   @Override
   public boolean essential() {
      // Not essential: the plan stays correct if this rewrite is skipped.
      return false;
   }

   @Override
   protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
      return new SortKeyVisitor() {

         @Override
         protected PlanNode transform(final FilterPlanNode theNode) {
            // The argument is visited first, so nested not-exists filters below this one are
            // already rewritten when this filter is examined.
            theNode.getArg().accept(this);
            final PlanNode aArg = getNode();
            final Expression aExpr = theNode.getConstraint();
            // Only a constraint of exactly the shape NOT(EXISTS(...)) is rewritten; any other
            // constraint, including a NOT wrapped around something else, keeps the filter.
            final Exists aExists = aExpr instanceof Not && ((Not) aExpr).getArg() instanceof Exists
                                                                   ? (Exists) ((Not) aExpr).getArg()
                                                                   : null;

            if (aExists != null) {
               final PlanNode aResult = rewriteNotExists(aArg, aExists.getNode());
               // A null result means the rewrite was not possible, so the original filter is kept
               // over the possibly rewritten argument.
               if (aResult != null)
                  return theContext.getCosts().costOf(aResult);
            }

            // The original node is reused when visiting left the argument unchanged.
            return aArg == theNode.getArg() ? theNode : theNode.toBuilder().arg(aArg).build();
         }

         /**
          * Rewrite a not-exists subselect as a not-bound filter on a left outer join if it is safe to do so.
          * 
          * @param theOuterNode   the node corresponding to the base selection
          * @param theLookupNode  the node corresponding to the lookup sub-selection
          * @return               the rewritten node or {@code null} if rewriting was not possible
          */
         private PlanNode rewriteNotExists(final PlanNode theOuterNode, final PlanNode theLookupNode) {
            if (!FilterExistsOptimizer.safeToRewrite(theOuterNode, theLookupNode))
               return null;
            // the pattern of a service (a virtual graph's) is translated only where the filter evaluates it, after this
            if (theLookupNode instanceof ServicePlanNode && ((ServicePlanNode) theLookupNode).getQuery() instanceof LogicalServiceQuery)
               return null;

            // A variable that is always bound in the lookup, absent from the outer node, and
            // projected or used is unbound after the outer join exactly for outer rows with no
            // match.
            final Optional<Integer> aNotBoundVar = pickNotBoundVar(theOuterNode, theLookupNode, theContext.getPlanVarInfo());
            
            PlanNode aLookupNode = optimizeBody(theLookupNode);
            final int aVar;
            if (aNotBoundVar.isPresent())
               aVar = aNotBoundVar.get();
            else {
               // Without such a variable, a fresh one bound to true in every lookup row plays the
               // same role.
               aVar = createAuxVar(theOuterNode, aLookupNode);
               //add the aux var bound to true
               aLookupNode = PlanNodes.bind().bindTo(aVar, Expressions.constant(BooleanLiteral.TRUE)).arg(aLookupNode).build();
            }

            final PlanNode aArg = optimizeOuter(theOuterNode, aLookupNode);
            if (aArg == null)
               return null;

            final PlanNode aResult;
            // When the join comes back sorted, the filter goes beneath the sort so the sort stays
            // the top node and no sort ends up directly over another.
            if (aArg.getType() == PlanNodeType.Sort) {
               SortPlanNode aSort = (SortPlanNode) aArg;
               aResult = aSort.toBuilder().arg(notBoundFilter(aVar, aSort.getArg())).build();
            }
            else
               aResult = notBoundFilter(aVar, aArg);

            // when an auxiliary variable was introduced, project it away by keeping only the outer node's variables
            return aNotBoundVar.isPresent()
                   ? aResult
                   : PlanNodes.projection(Projection.project(ProjectionExpression.of(theOuterNode.getAllVars())), aResult);
         }

         private FilterPlanNode notBoundFilter(final int theVar, final PlanNode theArg) {
            return PlanNodes.filter(Expressions.not(Expressions.bound(Expressions.variable(theVar))), theArg);
         }

         private PlanNode optimizeBody(final PlanNode theExistsBody) {
            return new SetOperatorSortType().optimizeNode(new JoinOrderNodeOptimizer().optimizeNode(theExistsBody, theContext), theContext);
         }

         private PlanNode optimizeOuter(final PlanNode theLeft, final PlanNode theRight) {
            final Costs aCosts = theContext.getCosts();
            // Sort-based merge joins and hash joins are only tried when the lookup is not a plain
            // scan or singleton, or when the outer side has more rows than the lookup.
            final boolean aTryPipelineBreakers = !isSimple(theRight)
                                                 || theLeft.getCardinality().value() > theRight.getCardinality().value();
            JoinPlanNode.JoinNodeBuilder aBuilder = PlanNodes.join().leftOuter();

            // Sort key of the outer input, restored by sortIfNeeded after a merge join; a negative
            // value means there is none.
            int aPreviousSortKey = theLeft.getSortType().getSingleSortKey();
            PlanNode aLeft = new InitSortTypeOptimizer().optimizeNode(theLeft, theContext);
            PlanNode aRight = new InitSortTypeOptimizer().optimizeNode(theRight, theContext);

            PlanNode aJoin = null;

            for (int aJoinKey : OptimizerUtil.getCommonVars(aLeft, aRight)) {
               // A join key that is a preferred sort key and already the sort key of both sides
               // short-circuits to a merge join on the original nodes, with no cost comparison.
               if (SortType.by(aJoinKey).isCompatible(mPreferredSortKeys.getVarNames())
                   && theRight.getSortType().getSingleSortKey() == aJoinKey
                   && theLeft.getSortType().getSingleSortKey() == aJoinKey)
                  return aBuilder.merge().left(theLeft).right(theRight).joinKey(aJoinKey).build();

               if (OptimizerUtil.canMergeJoin(aJoinKey, aLeft, aRight)) {
                  final JoinPlanNode aMergeJoin = aBuilder.merge().left(aLeft).right(aRight).joinKey(aJoinKey).build();
                  aJoin = pickCheaper(aJoin, sortIfNeeded(aMergeJoin, aPreviousSortKey), aCosts);
               }

               // A bind join is built for every common variable, so at least one candidate exists
               // whenever the two sides share a variable.
               final JoinPlanNode aBindJoin = aBuilder.bind().left(theLeft).right(theRight).joinKey(aJoinKey).build();
               aJoin = pickCheaper(aJoin, aBindJoin, aCosts);

               if (aTryPipelineBreakers) {
                  // Only one side is sorted by the key, so the other side is sorted to make a
                  // merge join possible.
                  if (aLeft.getSortType().isCompatible(aJoinKey)) {
                     final PlanNode aMergeJoin = aBuilder.merge().left(aLeft).joinKey(aJoinKey).right(sort(aRight, aJoinKey)).build();
                     aJoin = pickCheaper(aJoin, sortIfNeeded(aMergeJoin, aPreviousSortKey), aCosts);
                  }

                  if (aRight.getSortType().isCompatible(aJoinKey)) {
                     final PlanNode aMergeJoin = aBuilder.merge().right(aRight).joinKey(aJoinKey).left(sort(aLeft, aJoinKey)).build();
                     aJoin = pickCheaper(aJoin, sortIfNeeded(aMergeJoin, aPreviousSortKey), aCosts);
                  }

                  final PlanNode aHashJoin = aBuilder.hash().left(theLeft).right(theRight).joinKey(aJoinKey).build();
                  aJoin = pickCheaper(aJoin, aHashJoin, aCosts);
               }
            }

            // Null when the two sides share no variable; the caller then keeps the not-exists
            // filter.
            if (aJoin == null)
               return null;

            return new SetOperatorSortType(mPreferredSortKeys).optimizeNode(aJoin, theContext);
         }

         private PlanNode sortIfNeeded(final PlanNode theNode, final int theSortKey) {
            // The node is kept as is when there was no previous sort key, that key is not
            // preferred, or the node already has a preferred order.
            if (theSortKey < 0
                || !mPreferredSortKeys.getVarNames().contains(theSortKey)
                || theNode.getSortType().isCompatible(mPreferredSortKeys.getVarNames()))
               return theNode;
            else
               return sort(theNode, theSortKey);
         }

         private PlanNode sort(final PlanNode theNode, final int theSortKey) {
            // An existing sort gets its key replaced instead of a second sort being stacked on top
            // of it.
            return theNode instanceof SortPlanNode
                   ? ((SortPlanNode) theNode).toBuilder().sort(theSortKey).build()
                   : PlanNodes.sort(theNode, theSortKey);
         }

         private PlanNode pickCheaper(final PlanNode theOne, final PlanNode theOther, final Costs theCosts) {
            if (theOne == null)
               return theOther;
            // On equal cost the second candidate wins.
            return theCosts.costOf(theOne).getCost() < theCosts.costOf(theOther).getCost() ? theOne : theOther;
         }

         private boolean isSimple(final PlanNode theExistsBody) {
            // Scopes are expanded first, so a scope around a single scan also counts as simple.
            final PlanNode aBody = ScopeExpand.expand(theExistsBody);
            switch (aBody.getType()) {
               case Scan:
               case Singleton:
                  return true;
               default:
                  return false;
            }
         }

         private Optional<Integer> pickNotBoundVar(final PlanNode theOuterNode, final PlanNode theLookupNode, final PlanVarInfo theVarInfo) {
            // The first variable in the lookup's assured-variable iteration order that qualifies
            // is taken.
            return Streams.stream(theLookupNode.getAssuredVars())
                          .filter(theVar -> !theOuterNode.getAllVars().contains(theVar) &&
                                            (theVarInfo.isInProjection(theVar) || theVarInfo.isUsed(theVar)))
                          .findFirst();
         }

         /**
          * Creates an auxiliary variable for the not-bound filter which is not used by the outer node.
          *
          * @param theOuterNode  the outer node
          * @param theLookupNode the lookup part to check variables against
          * @return a variable id not used by the outer node
          */
         private int createAuxVar(final PlanNode theOuterNode, final PlanNode theLookupNode) {
            // The search starts one past the lookup's largest variable and skips every
            // variable of the outer node. For example, lookup variables {3, 7} with outer variables {8, 9}
            // yields 10.
            final int aStart = !theLookupNode.getAllVars().isEmpty()
                               ? 1 + Ordering.<Integer>natural().max(theLookupNode.getAllVars())
                               : 0;

            int i = aStart;
            while (theOuterNode.getAllVars().contains(i)) {
               i++;
            }
            return i;
         }

         // The rewrite can introduce an auxiliary variable and a projection, so variables are
         // reported as updated.
         @Override
         protected boolean updatedVars() {
            return true;
         }
      };
   }
}
