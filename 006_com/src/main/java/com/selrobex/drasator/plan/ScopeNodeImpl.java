/*
 * Groups plan nodes that are joined together into one flat scope node with no duplicates, kept
 * apart as scan nodes, order nodes, other joined nodes and an empty flag. The builder collects
 * nodes through join, which flattens nested scopes, sets the empty flag for Empty nodes and strips
 * order nodes down to their ordering. createNode then merges the variable sets of the joined and
 * scan nodes into an immutable ScopeNodeImpl. toBuilder goes the other way, so a scope can be
 * changed by editing a rebuilt builder and building again.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

final class ScopeNodeImpl extends AbstractPlanNode implements ScopeNode {

	private final ImmutableCollection<ScanNode> mScans;

	private final ImmutableCollection<OrderPlanNode> mOrders;

	private final ImmutableCollection<PlanNode> mJoined;

	private final boolean mIsEmpty;

	ScopeNodeImpl(final boolean theEmpty,
	              final Collection<ScanNode> theScans,
	              final Collection<PlanNode> theJoined,
	              final Collection<OrderPlanNode> theOrders,
	              final ImmutableSet<Integer> theSubjVars,
	              final ImmutableSet<Integer> thePredVars,
	              final ImmutableSet<Integer> theObjVars,
	              final ImmutableSet<Integer> theContextVars,
	              final ImmutableSet<Integer> theAssuredVars,
	              final ImmutableSet<Integer> theAllVars) {
		super(true, Double.MAX_VALUE, Double.MAX_VALUE, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		// ImmutableSet.copyOf keeps first-seen order, drops duplicates and rejects null elements,
		// so later changes to the builder's sets do not reach this node.
		mScans = ImmutableSet.copyOf(theScans);
		mJoined = ImmutableSet.copyOf(theJoined);
		mOrders = ImmutableSet.copyOf(theOrders);
		mIsEmpty = theEmpty;
	}

	/**
	 * Copy constructor
	 *
	 * @param theScopeNode the scope node to copy
	 */
	protected ScopeNodeImpl(ScopeNodeImpl theScopeNode) {
		super(theScopeNode);

		// The collections are immutable, so the copy can share them instead of copying them again.
		mScans = theScopeNode.mScans;
		mJoined = theScopeNode.mJoined;
		mOrders = theScopeNode.mOrders;
		mIsEmpty = theScopeNode.mIsEmpty;
	}

	public PlanNodeType getType() {
		return PlanNodeType.Scope;
	}

	public final ScopeNodeBuilder toBuilder() {
		// Joined nodes are passed back through join, so each one takes the same switch it took
		// when first built; scans and orders are added directly.
		return new ScopeNodeBuilderImpl()
				.setEmpty(isEmpty())
				.join(getJoined())
				.addOrders(getOrders())
				.addScans(getScans())
				.cost(getCost())
				.cardinality(getCardinality());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	public ScopeNode copy() {
		return new ScopeNodeImpl(this);
	}

	/** {@inheritDoc} **/
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof ScopeNodeImpl;
	}

	@Override
	public int hashCode() {
		// Only this class's four fields are hashed, while equals also checks the parent state, so
		// nodes that are equal still get equal hash codes.
		return Objects.hashCode(mScans, mJoined, mOrders, mIsEmpty);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof ScopeNodeImpl) {
			ScopeNodeImpl aNode = (ScopeNodeImpl) theObj;
			// Calling canEquals on the other object lets a subclass refuse to equal a plain
			// ScopeNodeImpl, which keeps equals symmetric.
			return aNode.canEquals(this)
			       && mIsEmpty == aNode.mIsEmpty
			       && Objects.equal(mScans, aNode.mScans)
			       && Objects.equal(mJoined, aNode.mJoined)
			       && Objects.equal(mOrders, aNode.mOrders)
			       && super.equals(theObj);
		}

		return false;
	}

	public final boolean isEmpty() {
		return mIsEmpty;
	}

	public final Iterable<ScanNode> getScans() {
		return mScans;
	}

	/** {@inheritDoc} **/
	public final Iterable<OrderPlanNode> getOrders() {
		return mOrders;
	}

	public final Iterable<PlanNode> getJoined() {
		return mJoined;
	}

	public final Iterable<PlanNode> getAllNodes() {
		// Returns a live concatenated view with joined nodes first and then scans; order nodes are
		// left out.
		return Iterables.concat(mJoined, mScans);
	}

	static final class ScopeNodeBuilderImpl extends AbstractPlanNodeBuilder<ScopeNode> implements ScopeNodeBuilder {

		/**
		 * Linked sets keep insertion order and ignore a node that is added twice.
		 */
		private Set<ScanNode> mScans = Sets.newLinkedHashSet();

		private Set<OrderPlanNode> mOrders = Sets.newLinkedHashSet();

		private Set<PlanNode> mJoined = Sets.newLinkedHashSet();

		private boolean mIsEmpty = false;

		public ScopeNodeBuilder cost(final double theCost) {
			return (ScopeNodeBuilder) super.cost(theCost);
		}

		/** {@inheritDoc} **/
		@Override
		public ScopeNodeBuilder cardinality(double theCardinality) {
			return (ScopeNodeBuilder) super.cardinality(theCardinality);
		}

		public ScopeNodeBuilder setEmpty(final boolean theEmpty) {
			mIsEmpty = theEmpty;
			return this;
		}

		public ScopeNodeBuilder addScan(final ScanNode theNode) {
			mScans.add(theNode);
			return this;
		}

		public ScopeNodeBuilder addOrder(final OrderPlanNode theNode) {
			mOrders.add(theNode);
			return this;
		}

		/** {@inheritDoc} **/
		@Override
		public ScopeNodeBuilder addScans(final Iterable<ScanNode> theNodes) {
			Iterables.addAll(mScans, theNodes);
			return this;
		}

		/** {@inheritDoc} **/
		@Override
		public ScopeNodeBuilder addOrders(final Iterable<OrderPlanNode> theNodes) {
			Iterables.addAll(mOrders, theNodes);
			return this;
		}

		public ScopeNodeBuilder removeScan(final ScanNode theNode) {
			mScans.remove(theNode);
			return this;
		}

		/** {@inheritDoc} **/
		@Override
		public ScopeNodeBuilder removeJoin(final PlanNode theNode) {
			// Scans are never stored in mJoined, so removing a scan through removeJoin has to go
			// to mScans instead.
			if (theNode instanceof ScanNode) {
				removeScan((ScanNode)theNode);
			}
			else {
				mJoined.remove(theNode);
			}
			return this;
		}

		public Iterable<ScanNode> getScans() {
			return mScans;
		}

		/** {@inheritDoc} **/
		@Override
		public Iterable<OrderPlanNode> getOrders() {
			return mOrders;
		}

		/** {@inheritDoc} **/
		@Override
		public Iterable<PlanNode> getAllNodes() {
			return Iterables.concat(mJoined, mScans);
		}

		public Set<PlanNode> getJoined() {
			return mJoined;
		}

		/** {@inheritDoc} **/
		@Override
		public boolean isEmpty() {
			return mIsEmpty;
		}

		public ScopeNodeBuilder clearScans() {
			mScans.clear();
			return this;
		}

		public ScopeNodeBuilder clearJoins() {
			mJoined.clear();
			return this;
		}

		/** {@inheritDoc} **/
		@Override
		public Optional<FilterPlanNode> getFilter() {
			// Only the first FilterPlanNode in insertion order is returned; any further filters in
			// mJoined are ignored.
			Iterator<FilterPlanNode> aFilterIterable = Iterables.filter(mJoined, FilterPlanNode.class).iterator();

			if (aFilterIterable.hasNext()) {
				return Optional.of(aFilterIterable.next());
			}

			return Optional.absent();
		}

		public ScopeNodeBuilder join(final ScopeNodeBuilder theBuilder) {
			Iterables.addAll(mScans, theBuilder.getScans());
			Iterables.addAll(mJoined, theBuilder.getJoined());
			Iterables.addAll(mOrders, theBuilder.getOrders());

			// The empty flag only ever turns on: joining a non-empty builder into an empty one
			// leaves it empty, since true OR false is true.
			mIsEmpty = mIsEmpty || theBuilder.isEmpty();

			return this;
		}

		public ScopeNodeBuilder join(final Iterable<? extends PlanNode> theNodes) {
			for (PlanNode aNode : theNodes) {
				join(aNode);
			}
			return this;
		}

		public ScopeNodeBuilder join(final PlanNode theNode) {
			switch(theNode.getType()) {
				case Scope:
					// A nested scope is flattened: its scans, joined nodes, orders and empty flag
					// are merged into this builder instead of being kept as one child.
					join(((ScopeNode)theNode).toBuilder());
					break;
				case Scan:
					addScan((ScanNode)theNode);
					break;
				case Empty:
					setEmpty(true);
					break;
				case Order:
					// The order is stored with its argument replaced by PlanNodes.empty(), and the
					// argument itself is joined into this scope. For example, an Order over scan s
					// adds that order with an empty argument to mOrders and adds s to mScans.
					addOrder(((OrderPlanNode)theNode).toBuilder().arg(PlanNodes.empty()).build());
					join(((OrderPlanNode)theNode).getArg());
					break;
				default:
					// Any other node type, such as a filter, is kept whole in mJoined.
					mJoined.add(theNode);
					break;
			}
			return this;
		}

		protected ScopeNode createNode() {
			// Each variable set is the union of the matching sets of the joined and scan nodes.
			// Order nodes add no variables. For example, scans with variables {1,2} and {2,3} give
			// all vars {1,2,3}.
			ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();

			for (PlanNode aJoined : getAllNodes()) {
				aAllVars.addAll(aJoined.getAllVars());
				aSubjVars.addAll(aJoined.getSubjectVars());
				aPredVars.addAll(aJoined.getPredicateVars());
				aObjVars.addAll(aJoined.getObjectVars());
				aCtxVars.addAll(aJoined.getContextVars());
				aAssuredVars.addAll(aJoined.getAssuredVars());
			}

			return new ScopeNodeImpl(mIsEmpty, mScans, mJoined, mOrders,
			                         aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(), aAssuredVars.build(), aAllVars.build());
		}
	}
}
