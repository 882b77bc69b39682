/*
 * Generic factory that builds a persistence manager of type T from an index connection.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.drasator.index.IndexConnection;

public interface IndexBackedPersistenceManagerFactory<T> {
	T createPersistenceManager(IndexConnection theConnection);
}
