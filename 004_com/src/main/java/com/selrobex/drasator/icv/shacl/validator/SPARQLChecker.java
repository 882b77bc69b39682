/*
 * Defines a check run once per focus node that reports each violation to a consumer as a path and
 * value pair. The three constants name the query variables that bind the focus node and return the
 * path and value. A working checker returns null from isUnsupported.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.plan.filter.expr.Constant;
import com.drasator.stark.Value;

import java.util.function.BiConsumer;

interface SPARQLChecker extends AutoCloseable {

	String FOCUS_VAR = "this";

	String PATH_VAR = "path";

	String VALUE_VAR = "value";

	void validate(Constant theThis, BiConsumer<Value, Value> theViolationsConsumer);

	default String isUnsupported() {
		return null;
	}

	@Override
	void close();

	/**
	 * Returns a checker that cannot be run: validate throws with the message, and isUnsupported
	 * returns that same message.
	 */
	static SPARQLChecker unsupported(String theMessage) {
		return new SPARQLChecker() {

			@Override
			public void validate(Constant theThis, BiConsumer<Value, Value> theViolationsConsumer) {
				throw new UnsupportedOperationException(theMessage);
			}

			@Override
			public void close() {

			}

			@Override
			public String isUnsupported() {
				return theMessage;
			}
		};
	}
}
