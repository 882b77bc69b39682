/*
 * Declares an update plan node that holds a sequence of child updates with one shared set of
 * namespaces, plus a builder that can replace either value.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Namespaces;

public interface UpdateSequencePlanNode extends UpdatePlanNode {
	Namespaces getNamespaces();

	Iterable<UpdatePlanNode> getUpdates();

	@Override
    UpdateSequencePlanNodeBuilder toBuilder();

	static interface UpdateSequencePlanNodeBuilder extends UpdatePlanNodeBuilder<UpdateSequencePlanNode> {
		UpdateSequencePlanNodeBuilder namespaces(Namespaces theNamespaces);

		UpdateSequencePlanNodeBuilder updates(Iterable<UpdatePlanNode> theUpdates);
	}
}
