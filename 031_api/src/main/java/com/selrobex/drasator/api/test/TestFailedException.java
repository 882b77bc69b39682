/*
 * Carries the result type of a failed test; toString gives only the message, without the class
 * name.
 */
package com.selrobex.drasator.api.test;

public class TestFailedException extends RuntimeException {

	private final TestResultType result;

	public TestFailedException(final TestResultType result, final String msg) {
		super(msg);
		this.result = result;
	}

	public TestResultType getResult() {
		return result;
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
