/*
 * Declares one visit overload per kind of expression node: core nodes such as variables,
 * constants, logical operators, comparisons, IF, COALESCE, EXISTS and IN, plus the function
 * families, aggregates and user-defined functions. Java picks the overload by the node's static
 * type. Every method returns void, so any result a walker builds must live in the implementation's
 * own state. Adding a node kind means adding an overload here, and each implementation must then
 * supply it.
 */
package com.selrobex.drasator.plan.filter;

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
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;

/**
 * Expression visitor interface
 * 
 */
public interface ExpressionVisitor {
	
	void visit(ErrorExpression theError);
	
	void visit(Variable theVariable);
	
	void visit(Constant theConstant);
	
	void visit(Not theExpr);

	void visit(SameTerm theExpression);
	
	void visit(Bound theBound);
	
	void visit(And theAnd);

	void visit(Or theOr);
	
	void visit(Compare theComparator);

	void visit(If theIfExpr);

	void visit(Coalesce theCoalesceExpression);

	void visit(Exists theExprList);

	void visit(In theInExpression);

	void visit(Root theRoot);

	/**
	 * Each function family arrives through a single overload, so a visitor that needs one specific
	 * cast, date-time, hash, math, term or string function must tell them apart itself.
	 */
	void visit(CastFunction theCast);

	void visit(DateTimeFunction theFunc);

	void visit(HashFunction theFunc);

	void visit(MathFunction theFunc);

	void visit(RDFTermFunction theFunc);

	void visit(StringFunction theFunc);
	
	void visit(Aggregate theAggregate);
	
	void visit(UserDefinedFunction theFunc);

}
