/*
 * Rewrites inequality filters during plan optimisation. Visitor.transform on a filter asks
 * optimize for a one-row bind node. optimize uses Inequalities.get to find the constraint's !=
 * comparisons. When it gets a node back, the filter becomes a MINUS of its transformed input and
 * that node, and the Visitor's flag records that a constant-specific rewrite was made.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ConstantExpression;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Literal;

/**
 * Rewrites a filter whose constraint is a single != comparison into a MINUS of the
 * filter's input and one row binding the compared variable to its constant.
 */
final class InequalityOptimizer extends AbstractPlanNodeOptimizer
{

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final IndexReader theReader,
	                                                    final PlanVarInfo theVarInfo)
	{
		return new Visitor(theReader,theVarInfo);
	}

	private static final class Visitor extends OptimizingVisitor
	{
		private final PlanVarInfo mVarInfo;
		/**
		 * Set to true by the first filter rewritten and never reset. Reported through
		 * madeConstantSpecificTransformation because the rewritten plan embeds the filter's
		 * constant.
		 */
		private boolean            mConstantBasedTransformation = false;

		public Visitor(IndexReader theReader,
		               PlanVarInfo theVarInfo)
		{
			mVarInfo = theVarInfo;
		}

		@Override
		protected PlanNode transform(FilterPlanNode theNode)
		{
			// The assured-variable set is passed so that optimize can reject variables that are
			// not in it.
			BindPlanNode aOptimized = optimize(theNode.getConstraint(), theNode.getAssuredVars());
			if (aOptimized != null) {
				mConstantBasedTransformation = true;
				// The filter's argument is transformed with this same visitor, so nested filters
				// are rewritten too. The result is used as the MINUS's left side, and the one-row
				// bind is its right side.
				return PlanNodes.minus()
				                .left(transform(theNode.getArg(), this))
				                .right(aOptimized)
				                .build();
			}

			return super.transform(theNode);
		}

		@Override
		protected PlanNode transform(JoinPlanNode theNode)
		{
			return super.transform(theNode);
		}

		/**
		 * The constraint must be exactly one != comparison pairing an assured resource variable with
		 * a non-literal constant, in either argument order; otherwise null is returned.
		 */
		private BindPlanNode optimize(Expression theExpression, Set<Integer> theAssuredVars)
		{
			List<Compare> aExprs = Inequalities.get(theExpression);
			// Inequalities.get returns an empty list as soon as any unsupported expression
			// appears. A size of one therefore means the whole constraint is a single !=
			// comparison. For example, ?x != c AND ?y != d yields two entries and is not
			// rewritten.
			if (aExprs.size() != 1) {
				return null;
			}

			Map<Integer, Expression> aBindings = Maps.newHashMap();

			// Because of the size check, this loop runs exactly once and the map gets one entry.
			for (Compare aCompare : aExprs) {
				Expression aConstant;
				int aVar;
				if (Expressions.isConstant(aCompare.getFirstArg())
				    && Expressions.isVariable(aCompare.getSecondArg())) {
					aConstant =  aCompare.getFirstArg();
					aVar = ((VariableBinding)aCompare.getSecondArg()).getBindingName();
				}
				else {
					if (Expressions.isVariable(aCompare.getFirstArg())
				            && Expressions.isConstant(aCompare.getSecondArg())) {
						aConstant =  aCompare.getSecondArg();
						aVar = ((VariableBinding)aCompare.getFirstArg()).getBindingName();
					}
					else {
						return null;
					}
				}

				// The rewrite is refused for variables outside the assured set, for non-resource
				// variables and for literal constants.
				if (!theAssuredVars.contains(aVar) || !mVarInfo.isResourceVar(aVar) ||
				     ((ConstantExpression)aConstant).get() instanceof Literal) {
					return null;
				}

				aBindings.put(aVar, aConstant);
			}

			// Binding over a singleton produces one row that holds only the variable-to-constant
			// pair.
			return PlanNodes.bind().bindAll(aBindings).arg(PlanNodes.singleton()).build();
		}

		@Override
		protected boolean madeConstantSpecificTransformation()
		{
			return mConstantBasedTransformation;
		}
	}

	private static final class Inequalities extends BaseExpressionVisitor
	{
		/**
		 * Cleared by defaultVisit for any expression type without its own visit method, and by any
		 * comparison whose operator is not NE.
		 */
		private boolean              mInequalityOnly = true;
		private final List<Compare> mExpressions = Lists.newArrayList();

		public static List<Compare> get(Expression theExpr)
		{
			Inequalities aVisitor = new Inequalities();
			// Root and And nodes pass the traversal down to their arguments, so != comparisons are
			// collected from anywhere in an And tree.
			theExpr.accept(aVisitor);
			return aVisitor.mInequalityOnly
			       ? aVisitor.mExpressions
			       : Collections.<Compare>emptyList();
		}

		@Override
		protected void defaultVisit(Expression theProvider)
		{
			mInequalityOnly = false;
		}

		@Override
		public void visit(VariableBinding theProvider)
		{
		}

		@Override
		public void visit(ConstantExpression theExpr)
		{
		}

		@Override
		public void visit(And theExpr)
		{
			theExpr.getFirstArg().accept(this);
			theExpr.getSecondArg().accept(this);
		}

		@Override
		public void visit(Root theExpr)
		{
			theExpr.getArg().accept(this);
		}

		@Override
		public void visit(Compare theExpr)
		{
			theExpr.getFirstArg().accept(this);
			theExpr.getSecondArg().accept(this);
			// The arguments are visited first, so an unsupported argument clears the flag before
			// this comparison is checked. The comparison is then not added.
			if (mInequalityOnly && theExpr.getOp() != Compare.Op.NE) {
				mInequalityOnly = false;
			}
			else if (mInequalityOnly && theExpr.getOp() == Compare.Op.NE) {
				mExpressions.add(theExpr);
			}
		}
	}
}
