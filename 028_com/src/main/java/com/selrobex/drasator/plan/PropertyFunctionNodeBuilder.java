package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.List;

/**
 * Subjects and objects are lists because an argument written as an RDF collection is expanded by
 * PropertyFunctions.getFromScans into one term per element.
 */
public interface PropertyFunctionNodeBuilder<T extends PropertyFunctionPlanNode> extends UnaryPlanNodeBuilder<T> {

    PropertyFunctionNodeBuilder<T> scope(QueryDataset.Scope theScope);

    PropertyFunctionNodeBuilder<T> context(QueryTerm theContext);

	/**
	 * Set the subjects of the arguments for this Property Function.
	 * @param theSubjects a non-empty list (that is, a list of size greater than 0) of {@link QueryTerm}
	 */
	PropertyFunctionNodeBuilder<T> subjects(List<QueryTerm> theSubjects);

	PropertyFunctionNodeBuilder<T> objects(List<QueryTerm> theObjects);

	List<QueryTerm> getSubjects();

	List<QueryTerm> getObjects();

	/**
	 * PropertyFunctions uses this to place the node. When true, the node is held back and built
	 * over the nodes that bind its inputs. When false, it is joined into the scope at once.
	 */
	boolean hasInputs();

	List<QueryTerm> getInputs();

	PropertyFunctionNodeBuilder<T> validation(boolean theValidation);

	boolean getValidation();

	@Override
	PropertyFunctionNodeBuilder<T> arg(PlanNode theArg);

	@Override
    PropertyFunctionNodeBuilder<T> cardinality(Cardinality theCardinality);

	@Override
    PropertyFunctionNodeBuilder<T> cost(double theCost);

	@Override
	T build();
}
