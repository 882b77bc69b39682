/*
 * Plan optimizer that carries external-compute hint values down the plan tree and stamps them onto
 * copy and add nodes as materialization options. At each hint node the visitor opens a scope: it
 * copies the shared option set and adds every hint property whose name starts with
 * "external.compute", visits the subtree, then restores the previous set. A copy or add node
 * reached while any such option is in scope is rebuilt with those options, its destination graph
 * and a sink flag.
 */
package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;

public class ExternalComputeOptimizer extends VisitingPlanNodeOptimizer {

    /**
     * Options in scope at the node being visited; replaced rather than mutated on entering a hint
     * node so the outer scope can be put back.
     */
    private Options mExternalComputeOptions = Options.create();

    @Override
    public String name() {
        return "external.compute";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {
            @Override
            protected PlanNode transform(HintNode theNode) {
                // Copying first keeps inner hint values out of the outer scope: with outer name=a
                // and inner name=b, nodes below the inner hint see b, and later siblings see a
                // again.
                Options oldOptions = mExternalComputeOptions;
                try {
                    mExternalComputeOptions = oldOptions.copy();
                    theNode.hints()
                            .stringPropertyNames()
                            .stream()
                            .filter(aName -> aName.startsWith("external.compute"))
                            .forEach(aName -> mExternalComputeOptions.set(Option.create(aName), theNode.hints().getProperty(aName)));
                    return super.transform(theNode);
                } finally {
                    mExternalComputeOptions = oldOptions;
                }

            }

            @Override
            protected CopyPlanNode transform(CopyPlanNode theCopyPlanNode) {
                super.transform(theCopyPlanNode);
                CopyPlanNode.CopyPlanNodeBuilder aCopyPlanNodeBuilder = theCopyPlanNode.toBuilder();
                // Any external-compute hint in scope makes this node a materialization sink; with
                // none, the node is returned unchanged.
                if (mExternalComputeOptions.size() > 0) {
                    Options aOptions = mExternalComputeOptions.copy();
                    aOptions.set(ExternalComputeOptions.TARGET_GRAPH_NAME, theCopyPlanNode.getDestinationGraph().toString());
                    aOptions.set(Option.create("MATERIALIZATION-SINK"), true);
                    return aCopyPlanNodeBuilder
                            .options(aOptions)
                            .build();
                }
                return theCopyPlanNode;
            }

            @Override
            protected AddPlanNode transform(AddPlanNode theAddPlanNode) {
                super.transform(theAddPlanNode);
                AddPlanNode.AddPlanNodeBuilder aAddPlanNodeBuilder = theAddPlanNode.toBuilder();
                if (mExternalComputeOptions.size() > 0) {
                    Options aOptions = mExternalComputeOptions.copy();
                    aOptions.set(ExternalComputeOptions.TARGET_GRAPH_NAME, theAddPlanNode.getDestinationGraph().toString());
                    aOptions.set(Option.create("MATERIALIZATION-SINK"), true);
                    return aAddPlanNodeBuilder
                            .options(aOptions)
                            .build();
                }
                return theAddPlanNode;
            }
        };
    }
}
