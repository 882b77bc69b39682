/*
 * Sends a whole query to a virtual graph service when the dataset's only default graph is virtual
 * and the query itself names no graph, and rejects update operations that target a virtual graph.
 * For queries, process first resolves the default virtual graph, then checks the plan with a
 * visitor, and only when both pass wraps the plan in a service node built from the registry,
 * keeping a projection on top. Virtual graphs are recognised purely by an IRI string prefix.
 */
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

public final class VirtualGraphProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphProcessor.class);

    private static final String VIRTUAL_PREFIX = "virtual://";

    /**
     * True only when no scan in the tree has a graph context and the tree holds no service node;
     * the visitor clears the flag on the first such node and it never becomes true again.
     */
    private static boolean isAllOneVgQuery(final PlanNode theNode) {

        final MutableBoolean allOne = new MutableBoolean(true);

        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(final ScanNode theNode) {
                if (theNode.getContext() != null) {
                    allOne.setFalse();
                }
            }

            @Override
            public void visit(final ServicePlanNode theNode) {
                allOne.setFalse();
            }
        });

        return allOne.booleanValue();
    }

    /**
     * When the registry cannot evaluate the graph under the given read check, the body is replaced
     * by an empty node, so the query returns no rows rather than reading local data.
     */
    private static PlanNode service(final ServiceRegistry services, final IRI theVg, final PlanNode theServiceBody, final Predicate<IRI> canReadVg) {
        return services.canEvaluate(theVg, canReadVg)
                       .<PlanNode>map(svc -> PlanNodes.serviceOf(new LogicalServiceQuery(svc, theVg, theServiceBody)))
                       .orElse(PlanNodes.empty());
    }

    public static PlanNode process(final PlanNode theNode, final QueryDataset theDataset, final ServiceRegistry services, final Predicate<IRI> canReadVg) {

        final IRI defaultVirtualGraph = getDefaultVirtualGraph(theDataset);

        if (defaultVirtualGraph != null && isAllOneVgQuery(theNode)) {
            // A multiplexed projection stays outside the service and only its argument goes in;
            // otherwise the whole node goes inside and a new projection of its projected variables
            // is put on top, throwing when the node has no projection.
            if (theNode instanceof ProjectionPlanNode && ((ProjectionPlanNode) theNode).getProjection().isMultiplexed()) {
                // keep the multiplexed projection outside the service
                final ProjectionPlanNode outerProject = (ProjectionPlanNode) theNode;
                return outerProject.toBuilder().arg(service(services, defaultVirtualGraph, outerProject.getArg(), canReadVg)).build();
            } else {
                // otherwise we need to add a projection back to the identical projection list so that the resulting plan
                // is valid
                return PlanNodes.projection(Projection.of(PlanNodes.projectionOf(theNode).orElseThrow(() -> new IllegalArgumentException("Projection missing"))
                                                                                            .getProjectedVariables()))
                                .arg(service(services, defaultVirtualGraph, theNode, canReadVg))
                                .build();
            }
        } else {
            // Plans that name a graph, contain a service, or run on a dataset without a single
            // virtual default graph are returned unchanged.
            return theNode;
        }
    }

    public static Plan validateUpdate(final UpdateSequencePlanNode theNode, final QueryDataset theDataset, final PlanVarInfo theVarInfo) {

        // Throws IllegalArgumentException at the first update node that targets a virtual graph;
        // the plan is created only when every node passes.
        theNode.accept(new UpdateValidator());

        return Plan.create(theNode, theDataset, theVarInfo);
    }

    /**
     * Returns the default graph only when it is the dataset's single default graph and is virtual;
     * several default graphs including any virtual one log a warning and also give null, so
     * process leaves the query as it is.
     */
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
        // A non-IRI value, such as a blank node, is never treated as virtual.
        return theValue instanceof IRI && theValue.toString().startsWith(VIRTUAL_PREFIX);
    }

    /**
     * Checks the graph each update node names: the destination for add, copy and load, the source
     * graph for clear and create, and both for move.
     */
    private static final class UpdateValidator extends BasePlanNodeVisitor {
        @Override
        public void visit(final AddPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        @Override
        public void visit(final ClearPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getSourceGraph());
        }

        @Override
        public void visit(final CopyPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        @Override
        public void visit(final CreatePlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getSourceGraph());
        }

        @Override
        public void visit(final LoadPlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        @Override
        public void visit(final MovePlanNode theNode) {
            assertVirtualGraphNotWritable(theNode.getSourceGraph());
            assertVirtualGraphNotWritable(theNode.getDestinationGraph());
        }

        /**
         * A null value fails the IRI check in isVirtualGraph, so it passes without an exception.
         */
        private static void assertVirtualGraphNotWritable(final Value theValue) {
            if (isVirtualGraph(theValue)) {
                throw new IllegalArgumentException("Cannot write to virtual graph " + theValue);
            }
        }
    }
}
