/*
 * MD5 hash function over Guava's MD5 digest, callable as MD5 or by its LeviathanFunctions IRI.
 * Hashing and argument checks come from AbstractHashFunction.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

public final class MD5 extends AbstractHashFunction {

	protected MD5() {
		super(Hashing.md5(), "MD5", LeviathanFunctions.md5hash.toString());
	}

	/**
	 * Convenience constructor for a single argument, which is wrapped in a list before setArgs.
	 */
	public MD5(final Expression theArg) {
		this();
		setArgs(Lists.newArrayList(theArg));

	}

	private MD5(final MD5 theFunc) {
		super(theFunc);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public MD5 copy() {
		return new MD5(this);
	}
}
