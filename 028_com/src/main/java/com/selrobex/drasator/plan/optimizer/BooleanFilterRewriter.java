/*
 * Rewrites disjunctions of equalities into an IN filter and conjunctions of inequalities into a
 * NOT IN filter, as long as every comparison tests the same single-variable expression against
 * constant terms. The visitor first transforms the children. extractSubExpressions then walks the
 * constraint and returns a map from each tested expression to its set of compared values. The
 * filter is replaced only when that map holds exactly one key.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Convert OR-expressions where all subexpressions are equality filters
 * (or AND-expressions where all subexpressions are inequality filters)
 * over the same variable into an IN- or NOT IN expression respectively.
 */
@OptionalOptimizer
public class BooleanFilterRewriter extends VisitingPlanNodeOptimizer {

	@Override
	public String name() {
		return "filters.or";
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
		return new OptimizingVisitor() {
			@Override
			protected PlanNode transform(FilterPlanNode theNode) {
				// Children are rewritten before this node is examined, and the rewrite applies
				// only if the result is still a filter.
				PlanNode aTransformed = super.transform(theNode);
				if(aTransformed instanceof FilterPlanNode) {
					FilterPlanNode aFilter = (FilterPlanNode) aTransformed;
					Expression aExpression = aFilter.getConstraint();
					if(aExpression instanceof Or) {
						Map<Expression, Set<Expression>> aExtracted = extractSubExpressions(aExpression, Or.class, Compare.Op.EQ);
						// Exactly one key means every equality compared the same expression. For
						// example, (?x = 1 || ?x = 2) becomes ?x IN (1, 2), while (?x = 1 || ?y =
						// 2) yields two keys and is left unchanged.
						if(aExtracted.size() == 1) {
							Map.Entry<Expression, Set<Expression>> aPair = aExtracted.entrySet()
							                                                         .iterator()
							                                                         .next();
							// The IN list is copied from a set, so duplicate values collapse and
							// the list follows the set's iteration order, not the order in the
							// original expression.
							return PlanNodes.filter(Expressions.in(aPair.getKey(), Lists.newArrayList(aPair.getValue())),
							                        aFilter.getArg());
						}
					}
					else if(aExpression instanceof And) {
						Map<Expression, Set<Expression>> aExtracted = extractSubExpressions(aExpression, And.class, Compare.Op.NE);
						if(aExtracted.size() == 1) {
							Map.Entry<Expression, Set<Expression>> aPair = aExtracted.entrySet()
							                                                         .iterator()
							                                                         .next();
							// The inequality case mirrors the OR case: (?x != 1 && ?x != 2)
							// becomes NOT(?x IN (1, 2)).
							return PlanNodes.filter(Expressions.not(Expressions.in(aPair.getKey(),
							                                                       Lists.newArrayList(aPair.getValue()))),
							                        aFilter.getArg());
						}
					}

				}
				return aTransformed;
			}
		};
	}

	/**
	 * Returns an empty map when any leaf fails the pattern. That happens for a comparison with
	 * another operator, a mix of connectives, or sides that do not split into one expression with
	 * a single variable and one with none.
	 */
	static Map<Expression, Set<Expression>> extractSubExpressions(Expression theExpression, Class<? extends Expression> theJunction,
	                                                  Compare.Op theOp) {
		if(theExpression instanceof Compare) {
			Compare aCmp = (Compare) theExpression;
			if(aCmp.getOp() == theOp) {
				Set<Integer> aLeftVars = CollectVariables.vars(aCmp.getFirstArg());
				Set<Integer> aRightVars = CollectVariables.vars(aCmp.getSecondArg());
				// The variable side may sit on either side of the comparison, and it becomes the
				// key. A side with two variables, or variables on both sides, disqualifies the
				// whole expression.
				if(aLeftVars.size() == 1 && aRightVars.size() == 0) {
					return Collections.singletonMap(aCmp.getFirstArg(),
					                                new HashSet<>(Collections.singletonList(aCmp.getSecondArg())));
				}
				else if(aRightVars.size() == 1 && aLeftVars.size() == 0) {
					return Collections.singletonMap(aCmp.getSecondArg(),
					                                new HashSet<>(Collections.singletonList(aCmp.getFirstArg())));
				}
				else {
					return Collections.emptyMap();
				}
			}
		}
		else if(theJunction.isInstance(theExpression)) {
			// Only the first two arguments of the junction are followed. An empty result on the
			// left stops the walk before the right side is examined.
			Map<Expression, Set<Expression>> aLeft = extractSubExpressions(theExpression.getArgs().get(0),
			                                                               theJunction,
			                                                               theOp);
			if(aLeft.isEmpty()) {
				return Collections.emptyMap();
			}
			Map<Expression, Set<Expression>> aRight = extractSubExpressions(theExpression.getArgs().get(1),
			                                                                theJunction,
			                                                                theOp);
			if(aRight.isEmpty()) {
				return Collections.emptyMap();
			}
			// When both halves test the same expression, their value sets are merged by union, so
			// a longer chain builds up a single entry.
			return Streams.concat( aLeft.entrySet().stream(),
			                       aRight.entrySet().stream())
			              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Sets::union));
		}
		// Reached for a comparison with another operator and for any expression that is neither a
		// comparison nor the requested junction.
		return Collections.emptyMap();
	}

}
