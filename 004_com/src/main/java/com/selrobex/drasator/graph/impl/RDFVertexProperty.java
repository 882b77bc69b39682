/*
 * Declares a vertex property that carries its owning vertex's resource; by default actualize
 * returns itself.
 */
package com.selrobex.drasator.graph.impl;

import com.drasator.stark.Resource;

public interface RDFVertexProperty<P extends RDFProperty> extends RDFPropertyElement<P> {
	Resource vertex();

	default RDFVertexProperty<P> actualize(final RDFPropertyGraph<?, ?, ?, ?> theGraph) {
		return this;
	}

}
