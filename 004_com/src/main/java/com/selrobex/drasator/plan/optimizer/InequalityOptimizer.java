/*
 * Rewrites a filter whose constraint holds exactly one "!=" between a variable and a non-literal
 * constant into a MINUS. The left side of the MINUS is the transformed filter argument and the
 * right side is a one-row bind of that constant to that variable. Inequalities walks the
 * constraint, collecting NE comparisons, and gives an empty list once it meets any other operator
 * or expression kind. Visitor.optimize then checks each collected comparison and builds the bind,
 * and a null result leaves the filter to the default transformation.
 */
package com.selrobex.drasator.plan.optimizer;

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
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An optimizer which rewrites a filter made only of inequalities between variables and non-literal constants
 * into a MINUS of the filter's argument and a bind of those constants to their variables.
 */
final class InequalityOptimizer extends VisitingPlanNodeOptimizer {
	
	@Override
	public String name() {
		return "inequality.minus";
	}

	@Override
	public boolean essential() {
		return false;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
		return new Visitor(theContext.getPlanVarInfo());
	}
	
	private static final class Visitor extends OptimizingVisitor {
		private final PlanVarInfo mVarInfo;
		private boolean mConstantBasedTransformation = false;
		
		public Visitor(final PlanVarInfo theVarInfo) {
			mVarInfo = theVarInfo;
		}
		@Override
		protected PlanNode transform(final FilterPlanNode theNode) {
			// Example: FILTER(?x != <a>) over P, with ?x assured, becomes MINUS(P', BIND(?x :=
			// <a>) over a singleton), where P' is P after this same visitor has run on it.
			BindPlanNode aOptimized = optimize(theNode.getConstraint(), theNode.getAssuredVars());
			if (aOptimized != null) {
				mConstantBasedTransformation = true;
				return PlanNodes.minus().left(transform(theNode.getArg(), this)).right(aOptimized).build();
			}
			return super.transform(theNode);
		}
		
		@Override
		protected PlanNode transform(JoinPlanNode theNode) {
			return super.transform(theNode);
		}
		
		private BindPlanNode optimize(Expression theExpression, Set<Integer> theAssuredVars) {
			List<Compare> aExprs = Inequalities.get(theExpression);
			// Empty means either no NE comparison at all or some other expression somewhere in the
			// constraint; both leave the filter untouched.
			if (aExprs.isEmpty()) {
				return null;
			}
			
			Map<Integer, Expression> aBindings = Maps.newHashMap();
			
			for (Compare aCompare : aExprs) {
				Expression aConstant;
				int aVar;
				
				if (Expressions.isConstant(aCompare.getFirstArg()) && Expressions.isVariable(aCompare.getSecondArg())) {
					aConstant = aCompare.getFirstArg();
					aVar = ((Variable) aCompare.getSecondArg()).getName();
				}
				else if (Expressions.isVariable(aCompare.getFirstArg()) && Expressions.isConstant(aCompare.getSecondArg())) {
					aConstant = aCompare.getSecondArg();
					aVar = ((Variable) aCompare.getFirstArg()).getName();
				}
				else {
					return null;
				}
				
				// The isEmpty check admits only the first comparison, so a constraint with two
				// inequalities, such as ?x != <a> && ?y != <b>, fails on the second and returns
				// null. The variable must also be assured by the filter and have equality as
				// identity.
				if (aBindings.isEmpty() && theAssuredVars.contains(aVar) && mVarInfo.isVarWithEqualityAsIdentity(aVar) &&
				    // When a variable is bound in a VALUES clause, IRI's match by equality, but literals don't
				    !((Constant) aConstant).isLiteral()) {
					aBindings.put(aVar, aConstant);
				}
				else {
					return null;
				}
			}
			
			// The bind sits on a singleton, so MINUS sees one row holding the single
			// variable-to-constant binding.
			return PlanNodes.bind().bindAll(aBindings).arg(PlanNodes.singleton()).build();
		}
	}
	
	private static final class Inequalities extends BaseExpressionVisitor {
		
		/**
		 * Cleared by any non-NE comparison or by any expression that reaches defaultVisit; nothing
		 * sets it back to true.
		 */
		private boolean mInequalityOnly = true;
		private final List<Compare> mExpressions = Lists.newArrayList();
		
		public static List<Compare> get(final Expression theExpr) {
			Inequalities aVisitor = new Inequalities();
			theExpr.accept(aVisitor);
			return aVisitor.mInequalityOnly ? aVisitor.mExpressions : Collections.emptyList();
		}
		
		@Override
		protected void defaultVisit(final Expression theProvider) {
			mInequalityOnly = false;
		}
		
		@Override
		public void visit(final Variable theProvider) {}
		
		@Override
		public void visit(final Constant theExpr) {}
		
		@Override
		public void visit(final And theExpr) {
			theExpr.getFirstArg().accept(this);
			theExpr.getSecondArg().accept(this);
		}
		
		@Override
		public void visit(final Root theExpr) {
			theExpr.getArg().accept(this);
		}
		
		@Override
		public void visit(final Compare theExpr) {
			// Arguments are visited before the operator is checked, so an argument that is neither
			// a variable nor a constant clears the flag even under NE.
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
