/*
 * Declares flush and finish steps, either of which may throw IndexException.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.drasator.index.IndexException;

public interface IndexFlushable {

	void flush() throws IndexException;

	void finish() throws IndexException;
}
