package com.selrobex.drasator.plan;

import com.selrobex.common.collect.Iterables2;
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
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reified plan visitor which transforms a plan into a new version of itself, possibly different.
 */
public class TransformingPlanNodeVisitor extends ParentAwarePlanNodeVisitor implements PlanNodeVisitor {

	/**
	 * Used only for the cast failure in the modify transform.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(TransformingPlanNodeVisitor.class);

	/** The current node. */
	private PlanNode mNode;

	/**
	 * Transform a PlanNode using the overridden PlanNodeVisitor methods of the given TransformingPlanNodeVisitor
	 *
	 * @param theNode
	 * 		the PlanNode to transform
	 * @param theVisitor
	 * 		the TransformingPlanNodeVisitor
	 *
	 * @return a new PlanNode
	 */
	public static PlanNode transform(PlanNode theNode, TransformingPlanNodeVisitor theVisitor) {
		// Every visit method stores its result in mNode, so after accept the field holds the
		// transformed root.
		theNode.accept(theVisitor);
		return theVisitor.getNode();
	}

	/**
	 * Return the plan for the previous visit.
	 *
	 * @return this node's plan
	 */
	public final PlanNode getNode() {
		// This is overwritten by each visit, including child visits, so it must be read right
		// after the accept it belongs to.
		return mNode;
	}

	/**
	 * Create a transformed unary node and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode unaryTransform(UnaryPlanNode theNode) {
		// The builder starts with all of the original's fields, and only the argument is replaced
		// by its transformed version.
		UnaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);
		return aBuilder.build();
	}

	/**
	 * Create a transformed binary node and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode binaryTransform(BinaryPlanNode theNode) {
		BinaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
		binaryVisit(theNode, aBuilder);
		return aBuilder.build();
	}

	/**
	 * Create a transformed n-ary node and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode naryTransform(NaryPlanNode theNode) {
		NaryPlanNode.NaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
		naryVisit(theNode, aBuilder);
		return aBuilder.build();
	}

	/**
	 * Default transformation, returns the node unchanged.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return the given node
	 */
	protected PlanNode defaultTransform(PlanNode theNode) {
		// The same instance is returned, not a copy. Overriding this changes every node type that
		// delegates here.
		return theNode;
	}

	/**
	 * Create a transformed filter and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(FilterPlanNode theNode) {
		return unaryTransform(theNode);
	}

	/**
	 * Create a transformed union and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(UnionPlanNode theNode) {
		return binaryTransform(theNode);
	}

	/**
	 * Create a transformed bind and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(BindPlanNode theNode) {
		return unaryTransform(theNode);
	}

	/**
	 * Create a transformed join and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(JoinPlanNode theNode) {
		return binaryTransform(theNode);
	}

	/**
	 * Create a transformed join and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(NaryJoinPlanNode theNode) {
		return naryTransform(theNode);
	}

	/**
	 * Create a transformed minus and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(MinusPlanNode theNode) {
		return binaryTransform(theNode);
	}

	/**
	 * Create a transformed order and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(OrderPlanNode theNode) {
		return unaryTransform(theNode);
	}

	/**
	 * Create a transformed reasoning and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(ReasoningPlanNode theNode) {
		return unaryTransform(theNode);
	}

	/**
	 * Create a transformed sort and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(SortPlanNode theNode) {
		return unaryTransform(theNode);
	}

	/**
	 * Returns the materialisation node unchanged.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return the given node
	 */
	protected PlanNode transform(MaterialisationPlanNode theNode) {
		// This returns directly instead of going through defaultTransform, so overriding
		// defaultTransform does not affect this type or reuse nodes.
		return theNode;
	}

	/**
	 * Returns the reuse node unchanged.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return the given node
	 */
	protected PlanNode transform(ReusePlanNode theNode) {
		return theNode;
	}

	/**
	 * Create a transformed scope and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(ScopeNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed empty and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(EmptyNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed singleton and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(SingletonNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed function call and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(PropertyFunctionPlanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed scan and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(ScanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed distinct and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(DistinctPlanNode theNode) {
		return unaryTransform(theNode);
	}

	/**
	 * Create a transformed property path and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(PropertyPathPlanNode theNode) {
		// The path child is handled by pathVisit, not unaryVisit.
		PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();
		pathVisit(theNode, aBuilder);
		return aBuilder.build();
	}

	/**
	 * Create a transformed reduced and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(ReducedPlanNode theNode) {
		return unaryTransform(theNode);
	}

	/**
	 * Create a transformed projection and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(ProjectionPlanNode theNode) {
		return unaryTransform(theNode);
	}

	/**
	 * Create a transformed slice and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(SlicePlanNode theNode) {
		return unaryTransform(theNode);
	}

	/**
	 * Create a transformed group and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(GroupPlanNode theNode) {
		return unaryTransform(theNode);
	}

	/**
	 * Create a transformed values and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(ValuesPlanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed bgp index and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(BGPIndexPlanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed Add node and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(AddPlanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed Move node and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(MovePlanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed Copy node and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(CopyPlanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed Clear node and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(ClearPlanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed Create node and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(CreatePlanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed Insert Data node and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(InsertDataPlanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed Delete Data node and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(DeleteDataPlanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed describe and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(DescribePlanNode theNode) {
		return unaryTransform(theNode);
	}

	/**
	 * Create a transformed service and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(ServicePlanNode theNode) {
		// The service builder has its own type but its single argument is handled like any unary
		// child.
		ServicePlanNode.ServicePlanNodeBuilder aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);
		return aBuilder.build();
	}

	/**
	 * Create a transformed modify node and returns
	 *
	 * @param theNode
	 * 		the node
	 *
	 * @return a new PlanNode
	 */
	protected PlanNode transform(ModifyPlanNode theNode) {
		ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = theNode.toBuilder();

		try {
			if (theNode.getDelete() != null) {
				// Delete and insert are optional and visited only when present; where is always
				// visited. Each recursive transform call reuses this visitor and overwrites mNode,
				// which is safe because the result is taken from the return value.
				aBuilder.delete((ProjectionPlanNode) transform(theNode.getDelete(), this));
			}

			if (theNode.getInsert() != null) {
				aBuilder.insert((ProjectionPlanNode) transform(theNode.getInsert(), this));
			}

			aBuilder.where(transform(theNode.getWhere(), this));

			return aBuilder.build();
		}
		catch (ClassCastException e) {
			// a cast failure here indicates that the transform produced the wrong node type,
			// in which case the original node is returned
			LOGGER.debug(String.format("There was a cast exception due to a misbehaving transformation: %s", getClass()), e);

			// Any cast failure, including one thrown from a nested transform, discards all
			// transformed parts and keeps the whole original modify node.
			return theNode;
		}
	}

	/**
	 * Create a transformed load node and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(LoadPlanNode theNode) {
		return defaultTransform(theNode);
	}

	/**
	 * Create a transformed update sequence and returns it.
	 *
	 * @param theNode
	 * 		the original node
	 *
	 * @return a new PlanNode of the same type as theNode
	 */
	protected PlanNode transform(UpdateSequencePlanNode theNode) {
		// Updates are visited one by one with this node as parent. Their results are collected in
		// their original order and then given to a fresh builder.
		currentParent(theNode);
		// special processing since we need a builder
		List<UpdatePlanNode> aList = Lists.newArrayList();
		for (UpdatePlanNode aUpdatePlanNode : theNode.getUpdates()) {
			aUpdatePlanNode.accept(this);
			// The cast expects each transformed update to still be an update node; a failure here
			// is not caught.
			aList.add((UpdatePlanNode) mNode);
		}
		PlanNode aNode = theNode.toBuilder().updates(aList).build();
		resetParent();

		return aNode;
	}

	/**
	 * Visit the unary node and set its child
	 *
	 * @param theOldNode
	 * 		the original node
	 * @param theBuilder
	 * 		its builder
	 */
	protected void unaryVisit(UnaryPlanNode theOldNode, UnaryPlanNodeBuilder<?> theBuilder) {
		// A builder without an argument is left as is, and no parent is pushed.
		if (theBuilder.getArg() != null) {
			// The parent must be set before the child visit and reset after it, so transforms can
			// see the enclosing node.
			currentParent(theOldNode);
			theBuilder.getArg().accept(this);
			theBuilder.arg(mNode);
			resetParent();
		}
	}

	/**
	 * Visit the binary node and set its children
	 *
	 * @param theOldNode
	 * 		the original node
	 * @param theBuilder
	 * 		 its builder
	 */
	protected void binaryVisit(BinaryPlanNode theOldNode, BinaryPlanNodeBuilder<?> theBuilder) {
		currentParent(theOldNode);
		theBuilder.getLeft().accept(this);
		// The left result is saved because visiting the right child overwrites mNode.
		PlanNode aNode = mNode;
		theBuilder.getRight().accept(this);
		// Both children are set only after both visits, and the parent is reset afterwards.
		theBuilder.left(aNode).right(mNode);
		resetParent();
	}

	/**
	 * Visit the n ary node and set its children
	 *
	 * @param theOldNode
	 * 		the original node
	 * @param theBuilder
	 * 		 its builder
	 */
	protected void naryVisit(NaryPlanNode theOldNode, NaryPlanNode.NaryPlanNodeBuilder<?> theBuilder) {
		currentParent(theOldNode);
		int i = 0;
		// The array is sized from the child list, and each result is stored at its child's
		// position to keep the order.
		PlanNode[] aMutatedChildren = new PlanNode[theOldNode.getChildNodes().size()];
		for (PlanNode aChild : theOldNode.getChildNodes()) {
			aChild.accept(this);
			aMutatedChildren[i++] = mNode;
		}
		theBuilder.children(Iterables2.forArray(aMutatedChildren));
		resetParent();
	}

	/**
	 * The parent is set around the path visit, the same way as for unary children.
	 */
	protected void pathVisit(PropertyPathPlanNode theOldNode, PropertyPathPlanNode.PropertyPathPlanNodeBuilder theBuilder) {
		currentParent(theOldNode);
		theBuilder.getPath().accept(this);
		theBuilder.path(mNode);
		resetParent();
	}

	/**
	 * The visit methods are final. Subclasses change behaviour by overriding the transform
	 * overloads, and each visit stores the returned node.
	 */
	@Override
	public final void visit(EmptyNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(FilterPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(LoopJoinPlanNode theNode) {
		// There is no transform overload for this exact type, so the call binds at compile time to
		// the most specific overload that accepts its declared type.
		mNode = transform(theNode);
	}

	@Override
	public final void visit(MergeJoinPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(DirectHashJoinPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(MaterializedHashJoinPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(NaryJoinPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(OrderPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(PropertyFunctionPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(ReasoningPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(ScanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(ScopeNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(SingletonNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(SortPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(UnionPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(DistinctPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(ReducedPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(SlicePlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(ProjectionPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(BindPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(GroupPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(ValuesPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(MinusPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(PropertyPathPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(MaterialisationPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(BGPIndexPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(ReusePlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(DescribePlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(ServicePlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(AddPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(UpdateSequencePlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(CreatePlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(CopyPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(ClearPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(MovePlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(DeleteDataPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(InsertDataPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(ModifyPlanNode theNode) {
		mNode = transform(theNode);
	}

	@Override
	public final void visit(LoadPlanNode theNode) {
		mNode = transform(theNode);
	}
}
