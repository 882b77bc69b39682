/*
 * Edge view of cached graph content: it narrows the generic RDF edge so endpoints are cached
 * vertices and properties are cached RDF properties, and actualize yields a cached edge bound to a
 * given graph.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.impl.RDFEdge;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;

interface CachedRDFEdge
            extends RDFEdge<CachedRDFProperty<RDFProperty>, CachedRDFVertexProperty>,
                    CachedRDFElement<RDFProperty, CachedRDFProperty<RDFProperty>> {

    @Override
    RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> getElement();

    @Override
    CachedRDFVertex source();

    @Override
    CachedRDFVertex destination();

    @Override
    CachedRDFEdge actualize(RDFPropertyGraph<?,?,?,?> theGraph);
}
