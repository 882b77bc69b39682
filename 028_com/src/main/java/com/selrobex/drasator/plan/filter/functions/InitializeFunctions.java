/*
 * Visits an expression tree and prepares each node before it is used: nodes that are a Function
 * get initialize called, and nodes that implement ComparesLiterals receive the comparator supplied
 * at construction.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.ComparesLiterals;

/**
 * Initialize functions which need it.
 */
public class InitializeFunctions extends BaseExpressionVisitor {

	private final LiteralComparator mLiteralComparator;

	public InitializeFunctions(final LiteralComparator theLiteralComparator) {
		mLiteralComparator = theLiteralComparator;
	}

	@Override
	public void defaultVisit(final Expression theExpr) {
		// The two checks are independent, so a node that is both a Function and ComparesLiterals
		// goes through both steps.
		if (theExpr instanceof Function) {
			((Function) theExpr).initialize();
		}
		if (theExpr instanceof ComparesLiterals) {
			((ComparesLiterals) theExpr).setLiteralComparator(mLiteralComparator);
		}
	}
}
