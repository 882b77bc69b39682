/*
 * Ties the generic plan node builder to update nodes and adds no members of its own.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.AbstractPlanNodeBuilder;

public abstract class AbstractUpdatePlanNodeBuilder<T extends UpdatePlanNode> extends AbstractPlanNodeBuilder<T> implements UpdatePlanNodeBuilder<T> {
}
