package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;

import java.util.List;

import com.drasator.stark.IRI;

/**
 * Interface for property functions.
 * <p>
 * A property function is a plugin providing a mechanism for extending SPARQL with
 * predicate-like functions whose subjects and objects act as inputs or outputs.
 * <p>A property function is always bound to one or more RDF predicate URIs, i.e, it is used in patterns of the form
 * <pre>{@code
 * constant p
 * some s
 * some o
 * } </pre>
 * where the subject and object may be single terms or RDF lists of terms.
 */
public interface PropertyFunction {

    /**
     * Returns the URIs associated with this property function.
     * 
     * @return returns the list of URIs associated with this property function.
     */
    List<IRI> getURIs();

    /**
     * Provide a builder which provides a convenient way of accessing the argument supports with the constructor.
     * 
     * @return builder with convenient access to the property function's arguments.
     */
    PropertyFunctionNodeBuilder newBuilder();
    
    /**
     * Translates the property function into an executable operator.
     * 
     * @param theConn the execution context
     * @param theNode the plan node being translated
     * @param theChildOperator the child operator
     * 
     * @return the operator executing the property function
     * @throws TranslateException if there is an issue translating the property function into the query engine.
     */
    Operator translate(ExecutionContext theConn, PropertyFunctionPlanNode theNode, Operator theChildOperator) throws TranslateException;

    /**
     * Estimates the cardinality and cost that will be associated with executing this property function. By default
     * both are set to 1.
     * 
     * @param theNode the node to estimate
     * @param theContext the costing context
     * @throws PlanException if the estimation fails
     */
    default void estimate(PropertyFunctionPlanNode theNode, Costs.CostingContext theContext) throws PlanException {
        // Default estimate: a fixed cost of 1 and a cardinality of 1 marked PROBABLY_OFF, so the
        // planner treats the figure as a rough guess, not a measured count. Functions that can
        // predict their output size should override this.
        theNode.setCost(1.0);
        theNode.setCardinality(Cardinality.of(1.0, Accuracy.PROBABLY_OFF));
    }

    /**
     * Default explain output is the node's own text followed by its cardinality. The term renderer
     * is not used here; overriding functions may use it to print their arguments.
     */
    default String explain(PropertyFunctionPlanNode theNode, QueryTermRenderer theTermRenderer) {
        return theNode.toString() + ExplainRenderer.toCardinalityString(theNode);
    }
}
