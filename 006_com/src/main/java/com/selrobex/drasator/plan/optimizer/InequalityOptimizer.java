/*
 * Works out, for each filter, whether its condition is one != between a variable and a constant.
 * Inequalities accepts only And, Root, Compare, variables and constants, and collects the !=
 * comparisons. Visitor.optimize then requires that exactly one exists, that the variable is
 * assured and a resource, and that the constant is not a Literal, and builds a bind of that value
 * over a singleton. If these checks pass, the filter becomes a minus of its rewritten argument and
 * that bind; otherwise the default transform applies.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.BaseValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Literal;

/**
 * Rewrites a filter whose condition is only a single != comparison between a variable and
 * a resource constant into a minus against a single-row bind.
 */
final class InequalityOptimizer extends AbstractPlanNodeOptimizer {

	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
		// A new visitor is created for each optimization run; it keeps only the variable info.
		return new Visitor(theReader, theVarInfo);
	}

	private static final class Visitor extends TransformingPlanNodeVisitor {

		private final PlanVarInfo mVarInfo;

		public Visitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
			mVarInfo = theVarInfo;
		}

		@Override
		protected PlanNode transform(FilterPlanNode theNode) {
			// if the condition is only a single inequality between a variable
			// and a resource constant, rewrite the filter as a minus of that binding
			final BindPlanNode aOptimized = optimize(theNode.getCondition(), theNode.getAssuredVars());

			if (aOptimized != null) {
				// For example, a filter testing ?x != :a over a scan becomes a minus of the scan
				// and a bind of ?x to :a, which drops the rows where ?x is :a. The argument is
				// transformed first so nested filters are also rewritten.
				return PlanNodes.minus().left(transform(theNode.getArg(), this)).right(aOptimized).build();
			}
			// A null result from optimize means the condition does not have the required shape.
			return super.transform(theNode);
		}

		@Override
		protected PlanNode transform(JoinPlanNode theNode) {
			return super.transform(theNode);
		}

		private BindPlanNode optimize(final ValueProvider theExpression, final Set<Integer> theAssuredVars) {
			// get all of the inequality compares
			final List<Compare> aExprs = Inequalities.get(theExpression);
			// The list is empty both when there is no != and when anything other than !=, And,
			// Root, variables or constants appears.
			if (aExprs.isEmpty()) {
				return null;
			}
			else {
				final Map<Integer, ValueProvider> aBindings = Maps.newHashMap();
				for (Compare aCompare : aExprs) {
					ValueProvider aConstant;
					int aVar;
					// The constant may appear on either side of the comparison.
					if (ValueProviders.isConstant(aCompare.getFirstArg()) && ValueProviders.isVariable(aCompare.getSecondArg())) {
						aConstant = aCompare.getFirstArg();
						aVar = ((VarBindingProvider) aCompare.getSecondArg()).getBindingName();
					}
					else if (ValueProviders.isVariable(aCompare.getFirstArg()) && ValueProviders.isConstant(aCompare.getSecondArg())) {
						aConstant = aCompare.getSecondArg();
						aVar = ((VarBindingProvider) aCompare.getFirstArg()).getBindingName();
					}
					else {
					  // A comparison between two variables or two constants cannot be expressed as
					  // a single bound row.
					  return null;
					}

					// we want to make sure we guarantee we only bind on resources
					if (!theAssuredVars.contains(aVar) || !mVarInfo.isResourceVar(aVar) || ((ConstantValueProvider)aConstant).get() instanceof Literal) {
						return null;
					}
					// one row can only stand for one inequality; a conjunction of several
					// needs rows matching any one constant removed, which a single row cannot do
					if (!aBindings.isEmpty()) {
						return null;
					}
					aBindings.put(aVar, aConstant);
				}
				// The singleton argument supplies exactly one row, to which the bind adds the
				// variable.
				return PlanNodes.bind().bindAll(aBindings).arg(PlanNodes.singleton()).build();
			}
		}
	}

	private static final class Inequalities extends BaseValueProviderVisitor {

		/**
		 * Starts true and is cleared by the first unsupported node or operator; once cleared, it
		 * is never set back.
		 */
		private boolean mInequalityOnly = true;
		private final List<Compare> mExpressions = Lists.newArrayList();

		public static List<Compare> get(final ValueProvider theExpr) {
			final Inequalities aVisitor = new Inequalities();
			theExpr.accept(aVisitor);
			// For example, for ?x != :a && ?y > 3, the > comparison clears the flag, so the result
			// is empty.
			return aVisitor.mInequalityOnly ? aVisitor.mExpressions : Collections.<Compare>emptyList();
		}

		@Override
		protected void defaultVisit(ValueProvider theProvider) {
			// Any expression type without its own visit method here disqualifies the whole
			// condition.
			mInequalityOnly = false;
		}

		@Override
		public void visit(VarBindingProvider theProvider) {
		}

		@Override
		public void visit(ConstantValueProvider theExpr) {
		}

		@Override
		public void visit(And theExpr) {
			theExpr.getFirstArg().accept(this);
			theExpr.getSecondArg().accept(this);
		}

		@Override
		public void visit(Root theExpr) {
			theExpr.getArg().accept(this);
		}

		@Override
		public void visit(Compare theExpr) {
			// The arguments are visited before the operator check, so an unsupported nested
			// expression clears the flag first and stops this comparison from being collected.
			theExpr.getFirstArg().accept(this);
			theExpr.getSecondArg().accept(this);

			if (mInequalityOnly && theExpr.getOp() != Compare.Op.NE) {
				mInequalityOnly = false;
			}
			else if (mInequalityOnly && theExpr.getOp() == Compare.Op.NE) {
				mExpressions.add(theExpr);
			}
		}
	}
}
