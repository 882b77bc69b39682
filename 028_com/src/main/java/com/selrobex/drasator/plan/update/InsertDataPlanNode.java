/*
 * Declares the plan node that inserts a fixed set of statements. Its builder's graph setter
 * returns the insert-specific builder type, so chained calls keep that type.
 */
package com.selrobex.drasator.plan.update;

import com.drasator.stark.Statement;

import java.util.Set;

public interface InsertDataPlanNode extends DataUpdatePlanNode {

	InsertDataPlanNodeBuilder toBuilder();

	interface InsertDataPlanNodeBuilder extends DataUpdatePlanNodeBuilder<InsertDataPlanNode> {
		InsertDataPlanNodeBuilder graph(Set<Statement> theGraph);
	}
}
