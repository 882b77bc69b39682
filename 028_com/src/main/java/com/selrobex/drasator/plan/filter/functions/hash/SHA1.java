/*
 * SHA-1 hash function, callable as SHA1 and built on Guava's SHA-1 digest. Hashing and argument
 * checks come from AbstractHashFunction.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

public final class SHA1 extends AbstractHashFunction {

	protected SHA1() {
		super(Hashing.sha1(), "SHA1");
	}

	/**
	 * Wraps the single argument in a list for setArgs.
	 */
	public SHA1(final Expression theChild) {
		this();
		setArgs(Lists.newArrayList(theChild));
	}

	private SHA1(final SHA1 theFunc) {
		super(theFunc);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public SHA1 copy() {
		return new SHA1(this);
	}
}
