/*
 * Provides factory methods for every kind of update plan node, plus a rewrite step. Most methods
 * just return a fresh builder or construct a node directly. The exception is transform, which
 * turns Add, Copy and Move graph operations into a modify node that scans every statement in the
 * source graph and inserts it into the destination graph. For Copy and Move, that modify node is
 * wrapped in an update sequence together with clear steps.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;

import java.util.List;
import java.util.Set;

/**
 * Factory methods for {@link UpdatePlanNode}s.
 */
public final class UpdatePlanNodes {

	/**
	 * A static-only holder, so any attempt to instantiate it, including by reflection, fails
	 * immediately.
	 */
	private UpdatePlanNodes() {
		throw new AssertionError();
	}

	public static ModifyPlanNode.ModifyPlanNodeBuilder modify() {
		return new ModifyPlanNodeImpl.ModifyPlanNodeBuilderImpl();
	}

	public static InsertDataPlanNode insert(final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
		return new InsertDataPlanNodeImpl(theGraph, theDataset);
	}

	public static DeleteDataPlanNode  delete(final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
		return new DeleteDataPlanNodeImpl(theGraph, theDataset);
	}

	public static LoadPlanNode.LoadPlanNodeBuilder load() {
		return new LoadPlanNodeImpl.LoadPlanNodeBuilderImpl();
	}

	public static AddPlanNode.AddPlanNodeBuilder add() {
		return new AddPlanNodeImpl.AddPlanNodeBuilderImpl();
	}

	public static MovePlanNode.MovePlanNodeBuilder move() {
		return new MovePlanNodeImpl.MovePlanNodeBuilderImpl();
	}

	public static CreatePlanNode.CreatePlanNodeBuilder create() {
		return new CreatePlanNodeImpl.CreatePlanNodeBuilderImpl();
	}

	public static ClearPlanNode.ClearPlanNodeBuilder clear() {
		return new ClearPlanNodeImpl.ClearPlanNodeBuilderImpl();
	}

	public static CopyPlanNode.CopyPlanNodeBuilder copy() {
		return new CopyPlanNodeImpl.CopyPlanNodeBuilderImpl();
	}

	public static UpdateSequencePlanNode updateSequence(final Namespaces theNamespaces, final Iterable<UpdatePlanNode> thePlanNodes) {
		return new UpdateSequencePlanNodeImpl(theNamespaces, thePlanNodes);
	}

	/**
	 * Only Add, Copy and Move are rewritten, and only when the source and destination graphs
	 * differ. Every other node is returned as given, so calling this on an already-transformed
	 * node is harmless. New variables are registered in theVarBuilder, which the caller must keep
	 * using for the resulting plan.
	 */
	public static UpdatePlanNode transform(final GraphUpdatePlanNode theUpdatePlanNode, final PlanVarInfo.Builder theVarBuilder) {
		final PlanNodeType aType = theUpdatePlanNode.getType();
		if (aType != PlanNodeType.Add && aType != PlanNodeType.Copy && aType != PlanNodeType.Move) {
			return theUpdatePlanNode;
		}
		final Resource aSourceGraph = theUpdatePlanNode.getSourceGraph();

		final Resource aDestinationGraph = theUpdatePlanNode.getDestinationGraph();
		// When both graphs are the same resource, no rewrite is done, so the clear-then-insert
		// steps below never wipe the graph that is also being read.
		if (aSourceGraph.equals(aDestinationGraph)) {
			return theUpdatePlanNode;
		}

		// The variable names are fixed, so a repeated transform against the same builder reuses
		// the existing ids rather than adding duplicates.
		final Variable s = getVar("subject", theVarBuilder),
		               p = getVar("predicate", theVarBuilder),
		               o = getVar("object", theVarBuilder);

		final ProjectionPlanNode aInsertNode = createProjection(s, p, o);
		final PlanNode aWhereClause = PlanNodes.scan(s, p, o);
		// The source graph becomes the only default graph of the read dataset, so the scan reads
		// from it alone.
		final QueryDataset aReadDataset = QueryDataset.builder().defaultGraphs(aSourceGraph).build();

		// No remove graphs are given, and unnamed inserted statements go to the destination graph.
		final UpdateQueryDataset aDataset = UpdateQueryDataset.create(aReadDataset, ImmutableSet.of(), aDestinationGraph);

		final UpdatePlanNode aModifyNode = modify()
				.insert(aInsertNode)
				.where(aWhereClause)
				.activeGraph(aDataset)
				.build();
		// Add keeps the destination's existing statements, so the single modify node is the whole
		// result.
		if (aType == PlanNodeType.Add) {
			return aModifyNode;
		}

		final List<UpdatePlanNode> aSequence = Lists.newArrayListWithCapacity(3);
		// The destination is cleared before the insert. It is marked silent so that a missing
		// destination graph does not fail the sequence.
		final ClearPlanNode aClearDestination = UpdatePlanNodes.clear()
				.silent(true)
				.source(aDestinationGraph)
				.build();
		aSequence.add(aClearDestination);
		aSequence.add(aModifyNode);
		// Move additionally clears the source, after the insert has read it. This clear is not
		// silent.
		if (aType == PlanNodeType.Move) {
			final ClearPlanNode aClearSource = UpdatePlanNodes.clear()
					.silent(false)
					.source(aSourceGraph)
					.build();
			aSequence.add(aClearSource);
		}
		return updateSequence(Namespaces.DEFAULT, aSequence);
	}

	/**
	 * Looks up the variable by name, where an id of -1 means it is unknown. In that case the
	 * variable is added and appended to the projection. An already-known variable is reused as is
	 * and is not added to the projection again.
	 */
	private static Variable getVar(final String theName, final PlanVarInfo.Builder theVarBuilder) {
		int aVar = theVarBuilder.getVarId(theName);
		if (aVar == -1) {
			aVar = theVarBuilder.addVar(theName);
			theVarBuilder.addToProjection(aVar);
		}
		return Expressions.variable(aVar);
	}

	/**
	 * Builds the insert template from the three variable names in subject, predicate, object
	 * order, over a singleton node.
	 */
	private static ProjectionPlanNode createProjection(final Variable s, final Variable p, final Variable o) {
		return PlanNodes.projection(Projection.of(s.getName(), p.getName(), o.getName()),
		                                       PlanNodes.singleton());
	}

}
