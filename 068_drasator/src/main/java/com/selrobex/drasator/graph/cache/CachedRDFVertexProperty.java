/*
 * Combines the cached-property state tracking with the vertex-property view, so a vertex property
 * can itself cache plain properties.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;

interface CachedRDFVertexProperty extends CachedRDFProperty<RDFVertexProperty<RDFProperty>>, RDFVertexProperty<CachedRDFProperty<RDFProperty>>, CachedRDFElement<RDFProperty, CachedRDFProperty<RDFProperty>> {
}
