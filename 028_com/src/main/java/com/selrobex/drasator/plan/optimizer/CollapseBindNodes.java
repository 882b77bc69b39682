/*
 * Flattens chains of directly nested bind nodes into one bind node. The new node holds the
 * bindings of every level and sits over the first non-bind node beneath the chain, which is
 * transformed recursively. A bind whose argument is not a bind goes to the base visitor.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.google.common.collect.Lists;

import java.util.LinkedList;

/**
 * A plan node visitor that will collapse all tightly-nested BindPlanNodes into a single node.
 */
/* package */final class CollapseBindNodes extends TransformingPlanNodeVisitor {
    /**
     * {@inheritDoc}
     */
    @Override
    protected PlanNode transform(final BindPlanNode theNode) {
        if (theNode.getArg() instanceof BindPlanNode) {
            PlanNode aArg = theNode.getArg();

            BindPlanNode.BindPlanNodeBuilder aBuilder = PlanNodes.bind();
            LinkedList<BindPlanNode> aBindStack = Lists.newLinkedList();
            aBindStack.add(theNode);

            // Each inner bind goes to the front of the stack. For Bind(a) over Bind(b) over X the
            // stack reads [b, a], the builder receives b's bindings then a's, and X remains in
            // aArg.
            while (aArg instanceof BindPlanNode) {
                BindPlanNode aBindArg = (BindPlanNode) aArg;
                aBindStack.addFirst(aBindArg);
                aArg = aBindArg.getArg();
            }

            for (BindPlanNode aBind : aBindStack) {
                aBuilder.bindAll(aBind.getBindings().entrySet());
            }
            aBuilder.arg(transform(aArg, this));
            return aBuilder.build();
        }
        else {
            return super.transform(theNode);
        }
    }
}
