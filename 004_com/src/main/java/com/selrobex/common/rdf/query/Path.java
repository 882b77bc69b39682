package com.selrobex.common.rdf.query;

import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;

import java.util.List;

/**
 * A path through a graph is comprised of one or more edges. Each path records the
 * necessary bindings needed to retrieve any interim nodes from each edge in the path.
 *
 */
public interface Path {

    /**
     * Returns the start node of the path.
     */
    Value getStart();

    /**
     * Returns the end of the path.
     */
    Value getEnd();

    /**
     * Returns the edges in the path.
     */
    List<Edge> getEdges();

    /**
     * The bindings at the start of the path, possibly uniquely identifying this path from another path with the same start-end
     * values but different bindings along the way.
     *
     * @return a BindingSet
     */
    BindingSet getPathStartBindings();

    /**
     * The bindings at the end of the path, possibly uniquely identifying this path from another path with the same start-end
     * values but different bindings along the way.
     *
     * @return a BindingSet
     */
    BindingSet getPathEndBindings();
}
