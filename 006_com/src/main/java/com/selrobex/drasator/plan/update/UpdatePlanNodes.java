package com.selrobex.drasator.plan.update;

import com.selrobex.common.openrdf.model.ImmutableGraph;
import com.selrobex.common.rdf.model.Namespaces;

import org.openrdf.model.Graph;

/**
 * A static factory for building SPARQL 1.1 update query plan nodes.
 */
public final class UpdatePlanNodes {

    private UpdatePlanNodes() {
        // Throwing here stops even reflective creation of this static-only holder.
        throw new AssertionError();
    }

    /**
     * Returns an {@link ModifyPlanNode.ModifyPlanNodeBuilder} for constructing a plan node
     * for building DELETE/INSERT/WHERE plan nodes.
     *
     * @return the builder
     */
    public static ModifyPlanNode.ModifyPlanNodeBuilder modify() {
        // Each call returns a new, empty builder; builders are never shared between calls.
        return new ModifyPlanNodeImpl.ModifyPlanNodeBuilderImpl();
    }

    /**
     * Returns a new {@link InsertDataPlanNode insert data plan node}
     *
     * @param theGraph the statements
     * @return the update node
     */
    public static InsertDataPlanNode insert(Graph theGraph) {
        // Builds the node directly, without builder validation. The graph is wrapped the same way
        // the insert builder wraps it, so both paths produce equal nodes.
        return new InsertDataPlanNodeImpl(ImmutableGraph.of(theGraph));
    }

    /**
     * Returns a new {@link com.selrobex.drasator.plan.update.DeleteDataPlanNode delete data plan node}
     *
     * @param theGraph the statements
     * @return the update node
     */
    public static DeleteDataPlanNode delete(Graph theGraph) {
        // Builds the node directly, without builder validation. The graph is wrapped the same way
        // the delete builder wraps it.
        return new DeleteDataPlanNodeImpl(ImmutableGraph.of(theGraph));
    }

    /**
     * Returns a new {@link LoadPlanNode.LoadPlanNodeBuilder}
     *
     * @return a builder
     */
    public static LoadPlanNode.LoadPlanNodeBuilder load() {
        // Each factory below returns a new builder per call.
        return new LoadPlanNodeImpl.LoadPlanNodeBuilderImpl();
    }

    /**
     * Returns a new {@link com.selrobex.drasator.plan.update.AddPlanNode.AddPlanNodeBuilder}
     *
     * @return a builder
     */
    public static AddPlanNode.AddPlanNodeBuilder add() {
        return new AddPlanNodeImpl.AddPlanNodeBuilderImpl();
    }

    /**
     * Returns a new {@link com.selrobex.drasator.plan.update.MovePlanNode.MovePlanNodeBuilder}
     *
     * @return a builder
     */
    public static MovePlanNode.MovePlanNodeBuilder move() {
        return new MovePlanNodeImpl.MovePlanNodeBuilderImpl();
    }

    /**
     * Returns a new {@link CreatePlanNode.CreatePlanNodeBuilder}
     *
     * @return a create builder
     */
    public static CreatePlanNode.CreatePlanNodeBuilder create() {
        return new CreatePlanNodeImpl.CreatePlanNodeBuilderImpl();
    }

    /**
     * Creates a new {@link ClearPlanNode.ClearPlanNodeBuilder} for building a graph clear update plan node.
     *
     * @return a clear builder
     */
    public static ClearPlanNode.ClearPlanNodeBuilder clear() {
        return new ClearPlanNodeImpl.ClearPlanNodeBuilderImpl();
    }

    /**
     * Creates a new {@link CopyPlanNode.CopyPlanNodeBuilder}
     *
     * @return a copy builder
     */
    public static CopyPlanNode.CopyPlanNodeBuilder copy() {
        return new CopyPlanNodeImpl.CopyPlanNodeBuilderImpl();
    }

    /**
     * Returns a new {@link UpdateSequencePlanNode} executing the given updates in order.
     *
     * @param theNamespaces the namespaces of the update
     * @param thePlanNodes  the update nodes
     * @return the update sequence node
     */
    public static UpdateSequencePlanNode updateSequence(Namespaces theNamespaces, Iterable<UpdatePlanNode> thePlanNodes) {
        // The node copies thePlanNodes into an immutable list and keeps their order. Later changes
        // to the caller's iterable do not affect it, and an empty iterable gives an empty
        // sequence.
        return new UpdateSequencePlanNodeImpl(theNamespaces, thePlanNodes);
    }
}
