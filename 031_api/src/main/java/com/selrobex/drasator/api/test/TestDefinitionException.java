/*
 * Raised for invalid test definitions and for failures while generating tests.
 */
package com.selrobex.drasator.api.test;

public class TestDefinitionException extends RuntimeException {

	public TestDefinitionException(String msg) {
		super(msg);
	}
}
