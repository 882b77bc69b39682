package com.selrobex.common.rdf.query;

import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;

/**
 * Represents an edge from a algorithms computation. The point of an edge is two-fold: 1) track the traversal from start->end;
 * 2) record a mapping of intermediate nodes - bindings.
 *
 */
public interface Edge {

    /**
     * Returns the start of the edge.
     */
    Value getStart();

    /**
     * Returns the end of the edge.
     */
    Value getEnd();

    /**
     * If the algorithm supports bindings (path, or pattern): the returned binding set encodes any necessary interim values
     * along its path. Otherwise, it contains the same variables that are supplied to the algorithm: specifically, the
     * start and end nodes.
     */
    BindingSet getBindings();
}
