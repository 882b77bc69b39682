package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities dealing with virtual graphs.
 */
public final class VirtualGraphProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphProcessor.class);

    /**
     * Returns true iff no scan in {@code theNode} has a context and there are no service nodes.
     */
    private static boolean isAllOneVgQuery(final PlanNode theNode) {
        // The anonymous visitor cannot reassign a captured local, so a MutableBoolean holds the
        // result; it starts true and any disqualifying node sets it false for good.
        final MutableBoolean allOne = new MutableBoolean(true);
        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(final ScanNode theNode) {
                // A scan with no context reads the default graph, which is the virtual graph here;
                // a scan with an explicit graph means the query reaches beyond it.
                if (theNode.getContext() != null) {
                    allOne.setFalse();
                }
            }
            @Override
            public void visit(final ServicePlanNode theNode) {
                // Any service node disqualifies the plan, so wrapping never puts one service
                // inside another.
                allOne.setFalse();
            }
        });
        return allOne.booleanValue();
    }

    private static PlanNode service(final ServiceRegistry services, final IRI theVg, final PlanNode theServiceBody, final Predicate<IRI> canReadVg) {
        // If the registry has no service that can evaluate the graph under canReadVg, the body
        // becomes an empty node instead of an error, so the query returns no results.
        return services.canEvaluate(theVg, canReadVg).map(svc -> PlanNodes.serviceOf(new LogicalServiceQuery(svc, theVg, theServiceBody))).orElse(PlanNodes.empty());
    }

    /**
     * Apply virtual graph specific processing to {@code theNode}.
     */
    public static PlanNode process(final PlanNode theNode, final QueryDataset theDataset, final ServiceRegistry services, final Predicate<IRI> canReadVg) {
        IRI defaultVirtualGraph = getDefaultVirtualGraph(theDataset);
        if (defaultVirtualGraph != null && isAllOneVgQuery(theNode)) {
            // Note this only applies when there is only one DGC and it is a VG
            if (theNode instanceof ProjectionPlanNode && ((ProjectionPlanNode) theNode).getProjection().isMultiplexed()) {
                final ProjectionPlanNode outerProject = (ProjectionPlanNode) theNode;
                return outerProject.toBuilder().arg(service(services, defaultVirtualGraph, outerProject.getArg(), canReadVg)).build();
            } else {
                // Otherwise a new projection over the plan's projected variables wraps the
                // service; a plan without a projection throws IllegalArgumentException.
                return PlanNodes.projection(Projection.of(PlanNodes.projectionOf(theNode).orElseThrow(() -> new IllegalArgumentException("Projection missing")).getProjectedVariables()))
                                .arg(service(services, defaultVirtualGraph, theNode, canReadVg))
                                .build();
            }
        } else {
            return theNode;
        }
    }

    public static Plan validateUpdate(UpdateSequencePlanNode theNode, QueryDataset theDataset, PlanVarInfo theVarInfo) {
        // The validator throws before Plan.create, so an update that writes to a virtual graph
        // never yields a Plan.
        theNode.accept(new UpdateValidator());
        return Plan.create(theNode, theDataset, theVarInfo);
    }

    private static IRI getDefaultVirtualGraph(final QueryDataset theDataset) {
        final Set<Resource> aGraphs = theDataset.getDefaultGraphs();
        if (aGraphs.size() == 1) {
            final Resource aGraph = Iterables.getOnlyElement(aGraphs);
            if (isVirtualGraph(aGraph)) {
                return (IRI) aGraph;
            }
        } else if (aGraphs.size() > 1 && aGraphs.stream().anyMatch(VirtualGraphProcessor::isVirtualGraph)) {
            LOGGER.warn("There can only be a single virtual graph in the query dataset: {}", aGraphs);
        }
        return null;
    }

    private static boolean isVirtualGraph(final Value theValue) {
        // Blank nodes and literals are never virtual graphs, whatever their string form.
        return theValue instanceof IRI && theValue.toString().startsWith("virtual://");
    }

    private static final class UpdateValidator extends BasePlanNodeVisitor {
        /**
         * ADD, COPY and LOAD check only the destination graph, so reading from a virtual graph is
         * still allowed.
         */
        @Override
        public void visit(AddPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        /**
         * CLEAR and CREATE check the graph returned by getSourceGraph.
         */
        @Override
        public void visit(ClearPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getSourceGraph());
        }

        @Override
        public void visit(CopyPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        @Override
        public void visit(CreatePlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getSourceGraph());
        }

        @Override
        public void visit(LoadPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        @Override
        public void visit(MovePlanNode theNode) {
            // MOVE checks both ends, so moving data either into or out of a virtual graph is
            // rejected.
            assertVirtualGraphNotWritable(theNode.getSourceGraph());
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        private static void assertVirtualGraphNotWritable(final Value theValue) {
            if (isVirtualGraph(theValue)) {
                // The exception propagates out of accept and validateUpdate to the caller.
                throw new IllegalArgumentException("Cannot write to virtual graph " + theValue);
            }
        }
    }

}
