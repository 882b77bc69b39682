/*
 * Fluent setters for building a property function plan node from its active graph ids, its
 * context, and its subject and object argument variables; each setter returns the builder for
 * chaining.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.Variable;

import java.util.List;

/**
 * <p/>
 * Builder for property function nodes
 * </p>
 */
public interface PropertyFunctionNodeBuilder extends PlanNodeBuilder<PropertyFunctionPlanNode> {
    PropertyFunctionNodeBuilder activeGraph(long[] theGraphs);

    PropertyFunctionNodeBuilder context(Variable theContext);

    PropertyFunctionNodeBuilder subjects(List<Variable> theSubjects);

    PropertyFunctionNodeBuilder objects(List<Variable> theObjects);
}
