/*
 * Declares a factory that builds an RDFPropertyGraph, typed by its property, vertex property,
 * vertex and edge classes, from a set of options.
 */
package com.selrobex.drasator.graph;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.graph.impl.RDFEdge;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFVertex;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;

public interface GraphFactory <P extends RDFProperty, VP extends RDFVertexProperty<P>, V extends RDFVertex<P,VP>, E extends RDFEdge<P,VP>> {
    RDFPropertyGraph<P, VP, V, E> createGraph(Options theOptions);
}
