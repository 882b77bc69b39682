/*
 * Walks a plan tree and swaps each constant in scans, property path ends, service terms, bind
 * values and join or filter constraints for a numbered canonical term, recording the pairing in
 * two maps. With mReverse set, the same walk looks canonical terms up in those maps and puts the
 * original values back. Constraints and non-constant bind expressions are rewritten by an inner
 * expression visitor that shares the maps, counter and direction, and that sends EXISTS subplans
 * back through this visitor. Reverse can only undo pairings a forward pass on the same instance
 * recorded; reset clears them.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Constant;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationAwareTransformingPlanVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.Variables;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ConstantExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * A plan node visitor which replaces all the coming constant symbols with new constant symbols generated sequentially
 * in one scan.
 * 
 */
public class ReplaceConstantsNodeVisitor 
extends MaterialisationAwareTransformingPlanVisitor {



	/**
	 * Canonical term to the original it replaced; the reverse pass resolves terms through this
	 * map.
	 */
	protected Map<QueryTerm, QueryTerm> mCan2origVarMap = Maps.newHashMap();

	/**
	 * Original term to its canonical replacement, so a constant seen again gets the same canonical
	 * term instead of a new number.
	 */
	protected Map<QueryTerm, QueryTerm> mOrig2canVarMap = Maps.newHashMap();

	/**
	 * Numbers canonical terms in order of first appearance. Two plans that differ only in constant
	 * values therefore canonicalize identically: the first constant becomes tag:drasator:api:0 or
	 * literal 0, the next 1, and so on.
	 */
	private int mCanonicalCounter = 0;

	/**
	 * When true, every transform restores originals from mCan2origVarMap instead of creating
	 * canonical terms.
	 */
	protected boolean mReverse = false;

	/**
	 * Instead of introducing fresh variables into canonical plan and replace all constants with them,
	 * we can only replace some certain constants and keep some constants in the plan
	 */
	protected boolean mNewCanonicalVars = true;

	private final ReplaceConstantsSubVisitor mSubVisitor = new ReplaceConstantsSubVisitor();

	/**
	 * With false, getCanonicalVariable returns each term unchanged and records nothing, so a
	 * forward pass leaves constants in place.
	 */
	public void setIntroduceNewCanonicalExpressions(boolean theIntroduce) {
		this.mNewCanonicalVars = theIntroduce;
	}
	
	/**
	 * Lets one instance canonicalize another plan: numbering restarts at 0 and the direction goes
	 * back to forward, while mNewCanonicalVars keeps its value.
	 */
	public void reset() {
		mCan2origVarMap.clear();
		mOrig2canVarMap.clear();
		mCanonicalCounter = 0;
		mReverse = false;
	}

	@Override
	protected PlanNode transform(ScopeNode theNode) {
		currentParent(theNode);
		final ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();
		// The builder's joins and scans are cleared, then each rewritten child is added back
		// through join in the order getAllNodes returns.
		aBuilder.clearJoins().clearScans();
		for (final PlanNode aChild : theNode.getAllNodes()) {
			aChild.accept(this);
			aBuilder.join(getNode());
		}
		resetParent();
		return aBuilder.build();
	}
	
	@Override
	protected PlanNode transform(JoinPlanNode theNode) {
		final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
        // The constraint may be null. Wrapping it in Root gives the sub visitor a parent whose
        // argument it can replace, so even a constant at the top of the expression can be swapped,
        // and getArg returns the result.
        if (aBuilder.getConstraint() != null) {
            final Root aRootProvider = new Root(aBuilder.getConstraint());
            aRootProvider.accept(mSubVisitor);
            aBuilder.constraint(aRootProvider.getArg());
        }
		// The constraint's constants are numbered before those of the children, and add and lookup
		// must walk in this same order to produce equal canonical plans.
		binaryVisit(theNode, aBuilder);
		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(FilterPlanNode theNode) {
		FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
		// Unlike the join case there is no null check here: a filter's constraint is rewritten
		// before its child is visited.
		final Root aRootProvider = new Root(aBuilder.getConstraint());
		aRootProvider.accept(mSubVisitor);
		aBuilder.constraint(aRootProvider.getArg());
		unaryVisit(theNode, aBuilder);
		
		return aBuilder.build();
	}
	
	/**
	 * Determine how to transform an expr to a canonical URI, 
	 * so that we can replace the constant expression in the original plan.
	 */
	protected Constant canonicalURI(QueryTerm theVar, int theCanonicalCounter) {
		// A constant URI becomes tag:drasator:api:<n> with index -1. A variable bound to a constant
		// keeps its name and becomes an inline variable.
		return theVar.isVariable() ?
			Variables.inline(theVar.getName(), Values.uri("tag:drasator:api:", String.valueOf(theCanonicalCounter)), -1L)
			: Variables.of(Values.uri("tag:drasator:api:", String.valueOf(theCanonicalCounter)), -1L);
	}

	/**
	 * Determine how to transform an expr to a canonical literal,
	 * so that we can replace the constant expression in the original plan.
	 */
	protected Constant canonicalLiteral(QueryTerm theVar, int theCanonicalCounter) {
		// Counterpart of canonicalURI for literal values: counter 3 gives literal 3 with index -1,
		// wrapped as an inline variable under the same name when the term is a variable.
		return theVar.isVariable() ?
			Variables.inline(theVar.getName(), Values.literal(theCanonicalCounter), -1L)
			: Variables.of(Values.literal(theCanonicalCounter), -1L);
	}

	@Override
	protected PlanNode transform(ServicePlanNode theNode) {
		final ServicePlanNode.ServicePlanNodeBuilder aBuilder = theNode.toBuilder();
		currentParent(theNode);
		theNode.getArg().accept(this);
		aBuilder.arg(getNode());
		resetParent();
		// Unlike scan positions, the service term is mapped with no isConstant check.
		if (!mReverse) {
			aBuilder.serviceVar(getCanonicalVariable(theNode.getServiceVar()));
		}
		else {
			aBuilder.serviceVar(getOriginalFromCanonical(theNode.getServiceVar()));
		}
		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(PropertyPathPlanNode theNode) {
		final PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();
		// The path is rewritten with this same visitor, so its constants draw from the shared
		// counter and maps.
		aBuilder.path(TransformingPlanNodeVisitor.transform(theNode.getPath(), this));
		if (!mReverse) {
			// Only constant endpoints change; plain variables are kept.
			if (theNode.getPathStart().isConstant()) {
				aBuilder.pathStart(getCanonicalVariable(theNode.getPathStart()));
			}
			if (theNode.getPathEnd().isConstant()) {
				aBuilder.pathEnd(getCanonicalVariable(theNode.getPathEnd()));
			}
		}
		else {
			if (theNode.getPathStart().isConstant()) {
				aBuilder.pathStart(getOriginalFromCanonical(theNode.getPathStart()));
			}
			if (theNode.getPathEnd().isConstant()) {
				aBuilder.pathEnd(getOriginalFromCanonical(theNode.getPathEnd()));
			}
		}
		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(ScanNode theNode) {
		return replaceScanConstants(theNode);
	}

	@Override
	protected PlanNode transform(BindPlanNode theNode) {
		final BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();
		// The child is visited first, so its constants get lower numbers than the constants bound
		// here.
		unaryVisit(theNode, aBuilder);
		
		final Map<Integer, Expression> aMap = aBuilder.getBindings();
		final Map<Integer, Expression> aNewMap = Maps.newHashMap();
		for (final Map.Entry<Integer, Expression> aEntry : aMap.entrySet()) {
			// A constant binding is mapped by its value with index -1, the index canonical terms
			// carry; in reverse, a value with no recorded original is not put into aNewMap.
			if (aEntry.getValue() instanceof ConstantExpression) {
				final Value aValue = ((ConstantExpression) aEntry.getValue()).evaluate(null);
				if (!mReverse) {
					QueryTerm aNewValue = getCanonicalVariable(Variables.of(aValue, -1L));
					aNewMap.put(aEntry.getKey(), Expressions.constant(aNewValue.getValue()));
				}
				else {
					QueryTerm aVar = mCan2origVarMap.get(Variables.of(aValue, -1L));
					if (aVar != null) {
						aNewMap.put(aEntry.getKey(), Expressions.constant(aVar.getValue()));
					}
				}
			}
			else {
				// The expression is copied first because the sub visitor replaces arguments in
				// place, which would otherwise change the source plan's expression.
				final Root aRootProvider = new Root((Expression) aEntry.getValue().copy());
				aRootProvider.accept(mSubVisitor);
				aNewMap.put(aEntry.getKey(), aRootProvider.getArg());
			}
		}
		aBuilder.bindAll(aNewMap);

		return aBuilder.build();
	}

	public void setReverse(boolean theReverse) {
		mReverse = theReverse;
	}
	
	protected ScanNode replaceScanConstants(ScanNode theScan) {
		ScanNode.ScanNodeBuilder aBuilder = theScan.toBuilder();
		if (!mReverse) {
			if (theScan.getSubject().isConstant()) {
				aBuilder.subject(getCanonicalVariable(theScan.getSubject()));
			}
			if (theScan.getPredicate().isConstant()) {
				aBuilder.predicate(getCanonicalVariable(theScan.getPredicate()));
			}
			if (theScan.getObject().isConstant()) {
				aBuilder.object(getCanonicalVariable(theScan.getObject()));
			}
			// The context may be null, and is then left as it is.
			if (theScan.getContext() != null && theScan.getContext().isConstant()) {
				aBuilder.context(getCanonicalVariable(theScan.getContext()));
			}
		}
		// convert from canonical plan to the concrete one
		else {
			if (theScan.getSubject().isConstant()) {
				aBuilder.subject(getOriginalFromCanonical(theScan.getSubject()));
			}
			if (theScan.getPredicate().isConstant()) {
				aBuilder.predicate(getOriginalFromCanonical(theScan.getPredicate()));
			}
			if (theScan.getObject().isConstant()) {
				aBuilder.object(getOriginalFromCanonical(theScan.getObject()));
			}
			if (theScan.getContext() != null && theScan.getContext().isConstant()) {
				aBuilder.context(getOriginalFromCanonical(theScan.getContext()));
			}
		}
		return aBuilder.sortType(theScan.getSortType()).build();
	}

	/**
	 * Tries the exact term first; if that misses and the term is an inline variable holding a
	 * constant, retries with a plain constant of the same value and index, then wraps the found
	 * original under the variable's name. A term with no recorded original is returned unchanged.
	 */
	public QueryTerm getOriginalFromCanonical(QueryTerm theVar) {
		QueryTerm aVar = mCan2origVarMap.get(theVar);
		if (aVar == null && theVar.isConstant() && theVar.isVariable()){
			aVar = mCan2origVarMap.get(Variables.of(theVar.getValue(), theVar.getIndex()));
			if (aVar != null) {
				aVar = Variables.inline(theVar.getName(), aVar.getValue(), aVar.getIndex());
			}
		}
		return aVar == null ? theVar : aVar;
	}

	/**
	 * Builds the key that canonicalLiteral makes for a non-variable term: passing 2 looks up the
	 * original that received literal 2 with index -1.
	 */
	public QueryTerm getOriginalFromCanonical(int theVarName) {
		return getOriginalFromCanonical(Variables.of(Values.literal(theVarName), -1L));
	}

	/**
	 * Example: the first constant URI seen takes counter 0 and becomes tag:drasator:api:0, and the
	 * counter moves to 1; the same URI later returns that cached term. An inline variable over a
	 * constant whose plain form is already mapped reuses that number under its own name. Otherwise
	 * a literal value takes canonicalLiteral and any other value takes canonicalURI.
	 */
	protected QueryTerm getCanonicalVariable(QueryTerm theToBeReplaced) {
		QueryTerm aNewCanVar = mOrig2canVarMap.get(theToBeReplaced);
		if (aNewCanVar != null) {
			return aNewCanVar;
		}
		else {
			if (mNewCanonicalVars) {
				if (theToBeReplaced.isVariable() && theToBeReplaced.isConstant()) {
					aNewCanVar = mOrig2canVarMap.get(Variables.of(theToBeReplaced.getValue(), theToBeReplaced.getIndex()));
					if (aNewCanVar != null) {
						aNewCanVar = Variables.inline(theToBeReplaced.getName(), aNewCanVar.getValue(), aNewCanVar.getIndex());
					}
				}
				if (aNewCanVar == null && theToBeReplaced.getValue() instanceof Literal) {
					aNewCanVar = canonicalLiteral(theToBeReplaced, mCanonicalCounter++);
				}
				else if (aNewCanVar == null){
					aNewCanVar = canonicalURI(theToBeReplaced, mCanonicalCounter++);
				}

				// Both directions are recorded even when canonicalURI returns the term itself,
				// which then maps to itself.
				mCan2origVarMap.put(aNewCanVar, theToBeReplaced);
				mOrig2canVarMap.put(theToBeReplaced, aNewCanVar);
				return aNewCanVar;
			}
			return theToBeReplaced;
		}
	}

	/**
	 * Rewrites constants inside expressions in place through the parent's replaceArg, using the
	 * enclosing visitor's maps, counter and direction.
	 */
	final class ReplaceConstantsSubVisitor
	extends ParentAwareExpressionVisitor {


		@Override
		public void visit(Exists theExpr) {
			// An EXISTS subplan goes through the outer visitor, so its constants share the plan's
			// numbering.
			theExpr.setNode(
				TransformingPlanNodeVisitor.transform(theExpr.getNode(), ReplaceConstantsNodeVisitor.this));
		}

		@Override
		public void visit(ConstantExpression theExpr) {
			// Forward, the parent's argument becomes a constant carrying the canonical value; in
			// reverse, only values with a recorded original are replaced.
			Expression aParent = getParent();
			if (!mReverse) {
				aParent.replaceArg(theExpr, newValue(theExpr));
			}
			else {
				QueryTerm aVar = mCan2origVarMap.get(Variables.of(theExpr.evaluate(null), -1L));
				if (aVar != null) {
					aParent.replaceArg(theExpr, new ConstantExpression(aVar.getValue(), aVar.getIndex()));
				}
			}
		}

		/**
		 * Non-constant expressions come back unchanged, as does a reverse lookup that finds
		 * nothing; forward, the constant's longValue serves as the term index.
		 */
		private Expression newValue(Expression theExpr) {
			if (theExpr instanceof ConstantExpression) {
				ConstantExpression aValueProvider = (ConstantExpression) theExpr;
				if (!mReverse) {
					return Expressions.constant(
						getCanonicalVariable(Variables.of(aValueProvider.get(), aValueProvider.longValue())).getValue());
				}
				else {

					QueryTerm aVar = mCan2origVarMap.get(Variables.of(aValueProvider.get(), -1L));
					if (aVar != null) {
						return new ConstantExpression(aVar.getValue(), aVar.getIndex());
					}
				}
			}
			return theExpr;
		}

		@Override
		public void visit(In theExpr) {

			// Children are visited by super.visit before the In is rebuilt from the tested
			// expression and each list member and swapped into the parent.
			super.visit(theExpr);

			Expression aExpr = newValue(theExpr.getExpr());

			List<Expression> aList = Lists.newArrayList();
			for (Expression aExprInList : theExpr.getExprList()) {
				aList.add(newValue(aExprInList));
			}
			getParent().replaceArg(theExpr, Expressions.in(aExpr, aList));
		}
	}
}
