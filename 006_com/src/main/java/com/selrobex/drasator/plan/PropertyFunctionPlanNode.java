package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.Variable;
import com.google.common.collect.ImmutableList;

import org.openrdf.model.URI;

/**
 * <p>Plan node for property functions.  Created when the PropertyFunctions
 * feature is applied during query planning </p>
 * <p>
 *
 */
public interface PropertyFunctionPlanNode extends PlanNode, BindingPlanNode {

    /**
     * The property function URI
     *
     * @return the URI of this node's property function
     */
    URI getURI();

    /**
     * The objects connected to the property function through a cons list.  The
     * first item in the list is a head element and the rest of list is connected
     * via an rdf:rest statement.  This signifies that this property function can handle an infinite number of
     * arguments.
     *
     * @return the list of objects arguments for this node's property function
     */
    ImmutableList<Variable> getObjects();

    /**
     * similar to above - the subject arguments of this node's property function
     *
     * @return the list of subjects arguments for this node's property function
     */
    ImmutableList<Variable> getSubjects();

    /**
     * The context of this node's property function
     *
     * @return the context of this node's property function
     */
    Variable getContext();

    /**
     * The active graph of this node's property function
     *
     * @return the active graphs of this node's property function
     */
    long[] getNamedGraphs();

    /**
     * Returns the property-function-specific builder, not a generic one.
     */
    PropertyFunctionNodeBuilder toBuilder();

    /**
     * Declares the narrower return type, so callers keep property function access without a cast.
     */
    PropertyFunctionPlanNode copy();
}
