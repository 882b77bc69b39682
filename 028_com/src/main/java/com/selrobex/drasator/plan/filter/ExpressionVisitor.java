/*
 * Gives each kind of filter expression its own visit overload, so a caller hands a visitor to an
 * expression's accept method and gets the overload matching that node's type. The visitor owns any
 * recursion: for a node with arguments, an implementation must call accept on each argument
 * itself. Only the embedded triple pattern overload has a default body, which visits that
 * pattern's arguments with this same visitor.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunction;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunction;
import com.selrobex.drasator.plan.filter.functions.internal.Id;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;

public interface ExpressionVisitor {

	void visit(ErrorExpression theExpr);

	// base case:  a variable
	void visit(Variable theExpr);

	// base case:  a static value, which includes information like variable bindings, constant strings, and functions involving these
	void visit(Constant theExpr);

	// logical
	void visit(Not theExpr);

	void visit(SameTerm theExpr);

	void visit(Bound theExpr);

	void visit(And theExpr);

	void visit(Or theExpr);

	/**
	 * All six relational operators arrive through this single overload, so an implementation that
	 * handles them differently has to tell them apart inside the Compare node.
	 */
	void visit(Compare theExpr); // Subsumes	= != < > <= >=

	// general
	void visit(If theExpr);

	void visit(Coalesce theExpr);

	void visit(Exists theExpr);

	void visit(In theExpr);

	void visit(Root theExpr);

	// specific functions, by group
	void visit(CastFunction theExpr);

	void visit(DateTimeFunction theExpr);

	void visit(HashFunction theExpr);

	void visit(MathFunction theExpr);

	void visit(RDFTermFunction theExpr);

	void visit(StringFunction theExpr);

	void visit(Aggregate theExpr);

	void visit(GetStatement theExpr);

	void visit(UserDefinedFunction theExpr);

	void visit(Id theExpr);

	/**
	 * Visits the terms of the pattern; visitors that handle embedded patterns override this.
	 */
	default void visit(EmbeddedTriplePattern theExpr) {
		// Each argument is dispatched back through accept with this visitor, so nested terms reach
		// their own overloads. An override that does not do the same stops the walk at the
		// pattern.
		for (Expression aArg : theExpr.getArgs()) {
			aArg.accept(this);
		}
	}
}
