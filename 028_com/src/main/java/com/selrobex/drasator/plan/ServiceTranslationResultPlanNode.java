/*
 * Declares a unary plan node that wraps one child plan and carries a logical service query, plus a
 * fluent builder that sets both.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;

public interface ServiceTranslationResultPlanNode extends UnaryPlanNode {

	LogicalServiceQuery getSource();

	interface TranslationResultNodeBuilder extends UnaryPlanNodeBuilder<ServiceTranslationResultPlanNode> {

		TranslationResultNodeBuilder arg(PlanNode theNode);

		TranslationResultNodeBuilder source(LogicalServiceQuery theSource);
	}
}
