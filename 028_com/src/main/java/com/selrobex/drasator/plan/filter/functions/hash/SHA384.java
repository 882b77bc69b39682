/*
 * A SHA-384 hash function over one argument, built on Guava's SHA-384 hashing; the copy
 * constructor serves copy(), and the public constructor supplies the single argument.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

public final class SHA384 extends AbstractHashFunction {

	protected SHA384() {
		// Registered only as "SHA384". The output is 96 lowercase hex characters.
		super(Hashing.sha384(), "SHA384");
	}

	/**
	 * Sets the one argument after the protected constructor has set the hash and the name.
	 */
	public SHA384(final Expression theChild) {
		this();
		setArgs(Lists.newArrayList(theChild));
	}

	private SHA384(final SHA384 theFunc) {
		super(theFunc);
	}


	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public SHA384 copy() {
		return new SHA384(this);
	}
}
