/*
 * Runtime exception carrying a variable id and two values recorded for it, so a handler can report
 * which variable received both.
 */
package com.selrobex.drasator.plan;

import com.drasator.stark.Value;

public final class ValueClash extends RuntimeException {

	private final int mVar;
	private final Value mFirst;
	private final Value mSecond;

	public ValueClash(int theVar, Value theFirst, Value theSecond) {
		mVar = theVar;
		mFirst = theFirst;
		mSecond = theSecond;
	}

	public int getVariable() {
		return mVar;
	}

	public Value getFirst() {
		return mFirst;
	}

	public Value getSecond() {
		return mSecond;
	}
}
