/*
 * Defines an unchecked exception that carries only a detail message, so callers need not declare
 * it.
 */
package com.selrobex.drasator.search;

public final class ObsoleteIndexException extends RuntimeException {


	public ObsoleteIndexException(String theMsg) {
		super(theMsg);
	}
}
