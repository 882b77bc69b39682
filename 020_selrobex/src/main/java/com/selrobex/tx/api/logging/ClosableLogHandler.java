/*
 * Combines record handling with closing, without checked exceptions from close.
 */
package com.selrobex.tx.api.logging;

public interface ClosableLogHandler extends LogHandler, AutoCloseable {

	@Override
	void close();
}
