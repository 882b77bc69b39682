/*
 * Static factories for the update plan nodes: builders for modify, load, add, move, create, clear
 * and copy, and direct constructors for insert-data, delete-data and update sequences. transform
 * rewrites an add, copy or move between two distinct graphs into a modify that scans the source
 * graph and inserts into the destination. For copy and move, a silent clear of the destination
 * goes before the modify, and a move also clears the source after it.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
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

public final class UpdatePlanNodes {

	/**
	 * Throws so that even a reflective instantiation of this static-only class fails.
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

	public static DeleteDataPlanNode delete(final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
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
	 * Helper method that transforms {@link com.selrobex.drasator.plan.update.AddPlanNode},
	 * {@link com.selrobex.drasator.plan.update.CopyPlanNode} and
	 * {@link com.selrobex.drasator.plan.update.MovePlanNode} into one or more {@link ModifyPlanNode} and
	 * {@link ClearPlanNode}.  All other updates, and updates whose source and destination are the same graph,
	 * are returned unchanged.
	 *
	 * @param theUpdatePlanNode The node that needs to be transformed.
	 * @param theVarBuilder The variable builder that will be used to get the variables.
	 * @return The transformed update plan.
	 */
	public static UpdatePlanNode transform(final GraphUpdatePlanNode theUpdatePlanNode, final PlanVarInfo.Builder theVarBuilder) {
		PlanNodeType aType = theUpdatePlanNode.getType();

		if (aType == PlanNodeType.Add || aType == PlanNodeType.Copy || aType == PlanNodeType.Move) {
			Resource aSourceGraph = theUpdatePlanNode.getSourceGraph();
			Resource aDestinationGraph = theUpdatePlanNode.getDestinationGraph();

			// Same-graph operations come back unchanged. Copying graph g to g must not be
			// rewritten, because the sequence would first clear g and then read from the now empty
			// g, losing the data. The source graph must be non-null here, or the equals call
			// throws.
			if (aSourceGraph.equals(aDestinationGraph)) {
				return theUpdatePlanNode;
			}
			else {
				// Each variable is looked up by name in the shared builder and registered only if
				// it is absent, so repeated transforms reuse the same ids.
				Variable s = getVar("subject", theVarBuilder);
				Variable p = getVar("predicate", theVarBuilder);
				Variable o = getVar("object", theVarBuilder);
				Variable c = getVar("context", theVarBuilder);

				// Insert template projects the subject, predicate and object over a singleton, giving
				// one triple per where-clause solution, written to the destination graph.
				ProjectionPlanNode aInsertNode = PlanNodes.projection(Projection.project(ProjectionExpression.builder().add(s.getName()).add(p.getName()).add(o.getName()).build()), PlanNodes.singleton());
				// Scans quads with all four positions as variables; the read dataset below names
				// the source graph as its only named graph.
				PlanNode aWhereClause = PlanNodes.scan(s, p, o, c);
				QueryDataset aReadDataset = QueryDataset.builder().namedGraphs(aSourceGraph).build();
				// Pairs the source read dataset with the destination graph, passing an empty set
				// as the second argument.
				UpdateQueryDataset aDataset = UpdateQueryDataset.create(aReadDataset, ImmutableSet.of(), aDestinationGraph);

				UpdatePlanNode aModifyNode = UpdatePlanNodes.modify()
						.insert(aInsertNode)
						.where(aWhereClause)
						.activeGraph(aDataset)
						.build();

				// An add keeps the destination's existing data, so the modify node alone is enough
				// and no clears are added.
				if (aType == PlanNodeType.Add) {
					return aModifyNode;
				}
				else {
					// A capacity of three fits the largest case, a move: clear the destination,
					// modify, then clear the source.
					List<UpdatePlanNode> aSequence = Lists.newArrayListWithCapacity(3);

					// The destination clear is silent, so under SPARQL's SILENT semantics an error
					// while clearing it, such as a missing graph, does not fail the copy or move.
					ClearPlanNode aClearDestination = UpdatePlanNodes.clear()
							.silent(true)
							.source(aDestinationGraph)
							.build();

					// The order matters. The destination is emptied before the modify runs;
					// otherwise a copy would merge the source into the destination instead of
					// replacing it.
					aSequence.add(aClearDestination);
					aSequence.add(aModifyNode);

					// Only a move clears the source, and only after the modify has read it. This
					// clear is not silent.
					if (aType == PlanNodeType.Move) {
						ClearPlanNode aClearSource = UpdatePlanNodes.clear()
								.silent(false)
								.source(aSourceGraph)
								.build();

						aSequence.add(aClearSource);
					}

					// For a move from graph a to graph b, the sequence is: clear b silently,
					// insert every triple of a into b, then clear a.
					return UpdatePlanNodes.updateSequence(Namespaces.DEFAULT, aSequence);
				}
			}
		}
		else {
			return theUpdatePlanNode;
		}
	}

	/**
	 * Returns the existing id when the name is known. A value of -1 means the name is absent, and
	 * then it is registered and added to the builder's projection.
	 */
	private static Variable getVar(final String theName, final PlanVarInfo.Builder theVarBuilder) {
		int aVar = theVarBuilder.getVarId(theName);
		if (aVar == -1) {
			aVar = theVarBuilder.addVar(theName);
			theVarBuilder.addToProjection(aVar);
		}

		return Expressions.variable(aVar);
	}
}
