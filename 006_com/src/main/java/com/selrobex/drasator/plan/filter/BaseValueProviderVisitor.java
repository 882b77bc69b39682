/*
 * Walks a value-provider expression tree in post-order: each visit method descends into the node's
 * arguments and only then calls defaultVisit on the node itself, so a subclass that overrides
 * defaultVisit sees every child before its parent. The arity helpers set how arguments are
 * reached: the single arg, the first and second, the first to third, or the whole list. Each visit
 * method routes its node type to one of these helpers. Variable bindings, constants and Exists go
 * straight to defaultVisit with no descent. A subclass can override a single visit method to
 * change how one node type is walked.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.Datatype;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.IsBNode;
import com.selrobex.drasator.plan.filter.expr.IsLiteral;
import com.selrobex.drasator.plan.filter.expr.IsResource;
import com.selrobex.drasator.plan.filter.expr.IsURI;
import com.selrobex.drasator.plan.filter.expr.Label;
import com.selrobex.drasator.plan.filter.expr.Lang;
import com.selrobex.drasator.plan.filter.expr.LangMatches;
import com.selrobex.drasator.plan.filter.expr.LocalName;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Regex;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Str;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;

/**
 * <p>ValueProviderVisitor implementation that visits all arguments and otherwise does nothing.</p>
 */
public class BaseValueProviderVisitor implements ValueProviderVisitor {

	protected void unaryVisit(UnaryValueProvider theProvider) {
		// Each argument is dereferenced before accept, so a null argument anywhere in the tree
		// ends the walk with a NullPointerException.
		theProvider.getArg().accept(this);
		defaultVisit(theProvider);
	}

	protected void binaryVisit(BinaryValueProvider theProvider) {
		theProvider.getFirstArg().accept(this);
		theProvider.getSecondArg().accept(this);
		defaultVisit(theProvider);
	}

	protected void ternaryVisit(TernaryValueProvider theProvider) {
		theProvider.getFirstArg().accept(this);
		theProvider.getSecondArg().accept(this);
		theProvider.getThirdArg().accept(this);
		defaultVisit(theProvider);
	}

	protected void naryVisit(NaryValueProvider theProvider) {
		// Arguments are visited in list order; an empty list reaches defaultVisit with no child
		// visits.
		for (ValueProvider aArg : theProvider.getArgs()) {
			aArg.accept(this);
		}
		defaultVisit(theProvider);
	}

	/**
	 * Does nothing here; it is the hook a subclass overrides to act on each node once its
	 * arguments are done.
	 */
	protected void defaultVisit(ValueProvider theProvider) {

	}

	@Override
	public void visit(In theExpr) {
		// In is walked as a unary node, so only its getArg entry is descended into here.
		unaryVisit(theExpr);
	}

	@Override
	public void visit(Exists theExpr) {
		// Exists is not descended into, so this walker visits nothing beneath it.
		defaultVisit(theExpr);
	}

	@Override
	public void visit(Coalesce theExpr) {
		naryVisit(theExpr);
	}

	@Override
	public void visit(If theExpr) {
		ternaryVisit(theExpr);
	}

	@Override
	public void visit(Str theStr) {
		unaryVisit(theStr);	
	}

	@Override
	public void visit(VarBindingProvider theProvider) {
		defaultVisit(theProvider);
	}

	@Override
	public void visit(ConstantValueProvider theExpr) {
		defaultVisit(theExpr);
	}

	@Override
	public void visit(Not theExpr) {
		unaryVisit(theExpr);
	}

	@Override
	public void visit(LangMatches theExpr) {
		binaryVisit(theExpr);
	}

	@Override
	public void visit(LocalName theExpr) {
		unaryVisit(theExpr);
	}
	@Override
	public void visit(Label theExpr) {
		unaryVisit(theExpr);
	}

	@Override
	public void visit(Lang theExpr) {
		unaryVisit(theExpr);
	}

	@Override
	public void visit(SameTerm theExpr) {
		binaryVisit(theExpr);
	}

	@Override
	public void visit(Bound theExpr) {
		unaryVisit(theExpr);
	}

	@Override
	public void visit(Datatype theExpr) {
		unaryVisit(theExpr);
	}

	@Override
	public void visit(FunctionProvider theExpr) {
		// Same walk as naryVisit, written out for this node type.
		for (ValueProvider theProvider : theExpr.getArgs()) {
			theProvider.accept(this);
		}

		defaultVisit(theExpr);
	}

	@Override
	public void visit(IsBNode theExpr) {
		unaryVisit(theExpr);
	}

	@Override
	public void visit(IsURI theExpr) {
		unaryVisit(theExpr);
	}

	@Override
	public void visit(IsResource theExpr) {
		unaryVisit(theExpr);
	}

	@Override
	public void visit(IsLiteral theExpr) {
		unaryVisit(theExpr);
	}

	@Override
	public void visit(And theExpr) {
		binaryVisit(theExpr);
	}

	@Override
	public void visit(Or theExpr) {
		binaryVisit(theExpr);
	}

	@Override
	public void visit(Compare theExpr) {
		binaryVisit(theExpr);
	}

	@Override
	public void visit(Regex theExpr) {
		naryVisit(theExpr);
	}

	@Override
	public void visit(Root theExpr) {
		unaryVisit(theExpr);
	}

}
