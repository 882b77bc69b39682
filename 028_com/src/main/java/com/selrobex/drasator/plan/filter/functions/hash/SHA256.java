/*
 * SHA-256 hash function, callable as SHA256 or by its LeviathanFunctions IRI. It uses Guava's
 * SHA-256 digest through AbstractHashFunction's evaluation.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

public final class SHA256 extends AbstractHashFunction {

	protected SHA256() {
		super(Hashing.sha256(), "SHA256", LeviathanFunctions.sha256hash.toString());
	}

	/**
	 * Single-argument constructor. The argument goes into a one-element list for setArgs.
	 */
	public SHA256(Expression theChild) {
		this();
		setArgs(Lists.newArrayList(theChild));
	}

	private SHA256(final SHA256 theFunc) {
		super(theFunc);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public SHA256 copy() {
		return new SHA256(this);
	}
}
