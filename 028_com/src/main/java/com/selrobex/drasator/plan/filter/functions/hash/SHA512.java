/*
 * SHA-512 hash function, callable as SHA512. It delegates hashing and argument checks to
 * AbstractHashFunction, using Guava's SHA-512 digest.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

public final class SHA512 extends AbstractHashFunction {

	protected SHA512() {
		super(Hashing.sha512(), "SHA512");
	}

	/**
	 * Builds a call with one argument, wrapped in a list for setArgs.
	 */
	public SHA512(final Expression theChild) {
		this();
		setArgs(Lists.newArrayList(theChild));
	}

	private SHA512(final SHA512 theFunc) {
		super(theFunc);
	}


	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public SHA512 copy() {
		return new SHA512(this);
	}
}
