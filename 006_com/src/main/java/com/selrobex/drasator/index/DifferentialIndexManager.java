/*
 * Creates indexed collections by index order and type, and can be flushed and closed.
 */
package com.selrobex.drasator.index;

import java.io.Flushable;

public interface DifferentialIndexManager extends Flushable {


	<T> IndexedCollection<T> createCollection(final IndexOrder theOrder, final NaryIndexType theType) throws IndexException;

	void close() throws IndexException;
}
