/*
 * Rebuilds a query or update plan tree so that no ScopeNode is left, turning each scope into an
 * explicit subtree of joins over its scans and joined nodes, wrapped by its order nodes. The
 * public expand creates a Visitor, dispatches it with accept, and reads the result the visitor
 * stored in mNode. Visitor methods call expand again for each child, so each subtree gets its own
 * visitor and no state is shared between levels. Most inner nodes are rebuilt through their
 * builders with expanded children and the original cardinality and cost. Leaf nodes and several
 * update nodes are returned as the same instance, and materialisation or reuse nodes make the walk
 * fail.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.collect.Iterables2;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LoopJoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ReusePlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

/**
 * Recreate the nodes of a scope and expands them in the syntactic form of a drasator plan tree. This class doesn't
 * actually perform any optimization.
 */
public final class ScopeExpand {

	/**
	 * Expands all scope nodes and returns a new plan tree with no scope nodes
	 *
	 * @param theNode the node to expand
	 * @return a new plan tree with all scope contents expanded
	 */
	public static PlanNode expand(PlanNode theNode) {
		// A new visitor for each call keeps a child's result from overwriting the parent's mNode
		// during recursion.
		Visitor v = new Visitor();
		theNode.accept(v);
		// Each visit method either assigns mNode or throws, so after accept returns this holds the
		// rebuilt node.
		return v.mNode;
	}

	/**
	 * Builds a left-deep join: scans first, then expanded joined nodes, then orders wrapped
	 * outermost. For example, scans A and B, joined node J and orders O1 then O2 give
	 * O2(O1(join(join(A, B), expand(J)))).
	 */
	private static PlanNode expand(ScopeNode theNode) {
		// An empty scope becomes an empty node at once, so its scans, joined nodes and orders are
		// never looked at.
		if (theNode.isEmpty()) {
			return PlanNodes.empty();
		}

		PlanNode aRoot = null;
		// Scans are used as they are and are not passed through expand.
		for (ScanNode aScan : theNode.getScans()) {
			aRoot = (aRoot == null) ? aScan : PlanNodes.join(aRoot, aScan);
		}

		for (PlanNode aNode : theNode.getJoined()) {
			// Joined nodes may hold nested scopes, so each one is expanded before it is joined.
			aRoot = (aRoot == null) ? expand(aNode) : PlanNodes.join(aRoot, expand(aNode));
		}

		// A non-empty scope with neither scans nor joined nodes would leave no root, so a
		// singleton gives the order nodes an argument.
		if (aRoot == null) {
			aRoot = PlanNodes.singleton();
		}

		// The order node's own argument is replaced by the current root, so each later order wraps
		// the ones before it.
		for (OrderPlanNode aNode : theNode.getOrders()) {
			aRoot = aNode.toBuilder()
			             .arg(aRoot)
			             .build();
		}

		return aRoot;
	}

	/**
	 * Produces a copy of the plan tree while transforming each of the scope nodes to a drasator-compatible subtree
	 */
	private static class Visitor implements PlanNodeVisitor {

		/**
		 * Result of the last visit, read by the caller right after accept.
		 */
		PlanNode mNode;

		@Override
		public void visit(ScanNode theNode) {
			// Scans hold no child plans, so the same instance is reused.
			mNode = theNode;
		}

		/**
		 * Shared by the four binary join kinds: both sides are expanded, and cardinality and cost
		 * are copied from the original so existing estimates survive the rebuild.
		 */
		public void visitJoin(JoinPlanNode theNode) {
			mNode = theNode.toBuilder()
			               .left(expand(theNode.getLeft()))
			               .right(expand(theNode.getRight()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(LoopJoinPlanNode theNode) {
			visitJoin(theNode);
		}

		@Override
		public void visit(MergeJoinPlanNode theNode) {
			visitJoin(theNode);
		}

		@Override
		public void visit(MaterializedHashJoinPlanNode theNode) {
			visitJoin(theNode);
		}

		@Override
		public void visit(DirectHashJoinPlanNode theNode) {
			visitJoin(theNode);
		}

		@Override
		public void visit(NaryJoinPlanNode theNode) {
			// The array is sized by the child count, and children are expanded in iteration order
			// so their positions stay the same.
			PlanNode[] aExpandedChildren = new PlanNode[theNode.getChildNodes().size()];

			int i = 0;
			for (PlanNode aChild : theNode.getChildNodes()) {
				aExpandedChildren[i++] = expand(aChild);
			}
			mNode = theNode.toBuilder()
			               .children(Iterables2.forArray(aExpandedChildren))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(DescribePlanNode theNode) {
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(ServicePlanNode theNode) {
			// Only the argument is replaced here, and cardinality and cost are not set on the
			// builder.
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .build();
		}

		@Override
		public void visit(GroupPlanNode theNode) {
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(UnionPlanNode theNode) {
			mNode = theNode.toBuilder()
			               .left(expand(theNode.getLeft()))
			               .right(expand(theNode.getRight()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(MinusPlanNode theNode) {
			mNode = theNode.toBuilder()
			               .left(expand(theNode.getLeft()))
			               .right(expand(theNode.getRight()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(FilterPlanNode theNode) {
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(PropertyPathPlanNode theNode) {
			// The path subtree is expanded like an argument, since it can contain scopes.
			mNode = theNode.toBuilder()
			               .path(expand(theNode.getPath()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		/**
		 * Singleton, empty and values nodes have no children to expand, so they are reused.
		 */
		@Override
		public void visit(SingletonNode theNode) {
			mNode = theNode;
		}

		@Override
		public void visit(EmptyNode theNode) {
			mNode = theNode;
		}

		@Override
		public void visit(ValuesPlanNode theNode) {
			mNode = theNode;
		}

		@Override
		public void visit(OrderPlanNode theNode) {
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(SortPlanNode theNode) {
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(ScopeNode theNode) {
			// Because theNode is typed as ScopeNode, this call resolves to the private
			// expand(ScopeNode) overload and not back to the public one.
			mNode = expand(theNode);
		}

		@Override
		public void visit(PropertyFunctionPlanNode theNode) {
			// the property function is copied rather than reused
			mNode = theNode.copy();
		}

		@Override
		public void visit(ReasoningPlanNode theNode) {
			// Reasoning nodes keep their estimates while their argument is expanded.
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(MaterialisationPlanNode theNode) {
			// Scope expansion must run before any materialisation or reuse node is added, so
			// meeting one here is rejected.
			throw new IllegalArgumentException("All materialisation/reuse nodes should be introduced after the last scope expansion");
		}

		@Override
		public void visit(ReusePlanNode theNode) {
			// Same rule as for materialisation nodes.
			throw new IllegalArgumentException("All materialisation/reuse nodes should be introduced after the last scope expansion");
		}

		@Override
		public void visit(DistinctPlanNode theNode) {
			// Distinct, reduced, slice, projection and bind nodes follow the single-argument
			// pattern of expanding the argument and copying cardinality and cost.
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(ReducedPlanNode theNode) {
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(SlicePlanNode theNode) {
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(ProjectionPlanNode theNode) {
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(BindPlanNode theNode) {
			mNode = theNode.toBuilder()
			               .arg(expand(theNode.getArg()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(BGPIndexPlanNode theNode) {
			// Index-backed BGP nodes have no child plans and are reused.
			mNode = theNode;
		}

		@Override
		public void visit(AddPlanNode theNode) {
			// Add and the other graph-management update nodes below carry no subplan to expand, so
			// they are returned unchanged.
			mNode = theNode;
		}

		@Override
		public void visit(UpdateSequencePlanNode theNode) {
			// Iterables.transform gives a lazy view, so each update is expanded only when the
			// builder or a later reader iterates it, and again on every iteration.
			mNode = theNode.toBuilder()
			               .updates(Iterables.transform(theNode.getUpdates(), new Function<UpdatePlanNode, UpdatePlanNode>() {
				               @Override
				               public UpdatePlanNode apply(UpdatePlanNode theUpdatePlanNode) {
					               // The cast throws ClassCastException if expanding an update
					               // yields a node that is not an UpdatePlanNode.
					               return (UpdatePlanNode) expand(theUpdatePlanNode);
				               }
			               }))
			               .build();
		}

		@Override
		public void visit(CreatePlanNode theNode) {
			mNode = theNode;
		}

		@Override
		public void visit(CopyPlanNode theNode) {
			mNode = theNode;
		}

		@Override
		public void visit(ClearPlanNode theNode) {
			mNode = theNode;
		}

		@Override
		public void visit(MovePlanNode theNode) {
			mNode = theNode;
		}

		@Override
		public void visit(LoadPlanNode theNode) {
			mNode = theNode;
		}

		@Override
		public void visit(ModifyPlanNode theNode) {
			// Only the WHERE subtree of a modify is expanded, while cardinality and cost are kept
			// from the original.
			mNode = theNode.toBuilder()
			               .where(expand(theNode.getWhere()))
			               .cardinality(theNode.getCardinality())
			               .cost(theNode.getCost())
			               .build();
		}

		@Override
		public void visit(InsertDataPlanNode theNode) {
			// Insert and delete data nodes hold literal data and no subplan, so they are reused.
			mNode = theNode;
		}

		@Override
		public void visit(DeleteDataPlanNode theNode) {
			mNode = theNode;
		}
	}
}
