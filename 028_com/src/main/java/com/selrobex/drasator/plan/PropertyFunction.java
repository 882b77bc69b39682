package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.IRI;

import java.util.List;

/**
 * Service Provider Interface for property functions used in SPARQL queries
 *
 */
public interface PropertyFunction {

	/**
	 * Implementations MUST provide a non-null list of URIs that are defined by this Property Function
	 */
	List<IRI> getURIs();

	/**
	 * Should return a builder that will build an instance of this property function Plan Node
	 */
	PropertyFunctionNodeBuilder newBuilder();

	/**
	 * Should translate the {@link PropertyFunctionPlanNode} into an executable Operator using the provided
	 * {@param theInput} operator
	 *
	 * @throws com.selrobex.drasator.plan.eval.TranslateException
	 */
	Operator translate(ExecutionContext theConn, PropertyFunctionPlanNode theNode, Operator theInput) throws TranslateException;

	/**
     * Should generate cost and cardinality information for this property function
     *
     * @throws PlanException therein
     */
    default void estimate(PropertyFunctionPlanNode theNode, Costs.CostingContext theContext) throws PlanException {
		// The default is a fixed guess of cost 1.0 and one row. It is marked PROBABLY_OFF so the
		// optimizer treats it as rough; functions with real statistics should override it.
		theNode.setCost(1.0);
        theNode.setCardinality(Cardinality.of(1.0, Accuracy.PROBABLY_OFF));
	}

	/**
     * Should produce a human-readable representation of this Property Function. This is intended for
     * {@link com.selrobex.drasator.plan.util.PlanPrinter}
     */
    default String explain(PropertyFunctionPlanNode theNode, QueryTermRenderer theTermRenderer) {
		return theNode.toString() + ExplainRenderer.toCardinalityString(theNode);
	}
}
