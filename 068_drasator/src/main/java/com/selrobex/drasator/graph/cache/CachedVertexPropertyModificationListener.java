/*
 * Callback through which a cached vertex property reports its modification or removal to its
 * owning vertex.
 */
package com.selrobex.drasator.graph.cache;

interface CachedVertexPropertyModificationListener {
	void notifyModified(final CachedRDFVertexProperty theProperty);
	void notifyRemoved(final CachedRDFVertexProperty theProperty);
}
