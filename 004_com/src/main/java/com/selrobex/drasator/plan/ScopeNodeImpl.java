/*
 * Implements the scope node as an immutable set of child plan nodes plus an empty flag and a
 * context term, with a mutable builder that gathers the children. Scans and other nodes share one
 * insertion-ordered set and are told apart only by type when read. The builder's join methods
 * decide, by node type and context, whether a child is added, flattened in from another scope,
 * nested as its own scope, or makes the whole scope empty. createNode unions the children's
 * variable sets and copies the children into the node, and toBuilder replays a node through the
 * same builder so it can be edited.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

final class ScopeNodeImpl extends AbstractPlanNode implements ScopeNode {
	/**
	 * Scans and joined nodes together, in the order the builder added them; as an ImmutableSet it
	 * holds each node at most once.
	 */
	private final ImmutableCollection<PlanNode> mNodes;

	private final boolean mIsEmpty;

	private final QueryTerm mContext;

	ScopeNodeImpl(final boolean theEmpty, final Collection<PlanNode> theNodes, final QueryTerm theContext,
				  final ImmutableSet<Integer> theSubjVars,
				  final ImmutableSet<Integer> thePredVars,
				  final ImmutableSet<Integer> theObjVars,
				  final ImmutableSet<Integer> theContextVars,
				  final ImmutableSet<Integer> theAssuredVars,
				  final ImmutableSet<Integer> theAllVars,
				  final double theCost,
				  final Cardinality theCardinality) {
		super(true, theCost, theCardinality,
			  theSubjVars,
			  thePredVars,
			  theObjVars,
			  theContextVars,
			  theAssuredVars,
			  theAllVars);
		// Copying into an ImmutableSet detaches the node from the builder's set and from the
		// filtered view that createNode passes, so later builder changes do not show here.
		mNodes = ImmutableSet.copyOf(theNodes);
		mIsEmpty = theEmpty;
		mContext = theContext;
	}

	protected ScopeNodeImpl(final ScopeNodeImpl theScopeNode) {
		super(theScopeNode);
		mNodes = theScopeNode.mNodes;
		mIsEmpty = theScopeNode.mIsEmpty;
		mContext = theScopeNode.mContext;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Scope;
	}

	/**
	 * setEmpty must come first, because it clears nodes and zeroes cost and cardinality; the cost
	 * and cardinality set later overwrite the zeros. The context is set before the joins, so
	 * nested scopes are compared with this scope's context, as when the scope was built.
	 */
	public final ScopeNodeBuilder toBuilder() {
		return new ScopeNodeBuilderImpl()
				.setEmpty(isEmpty())
				.context(getContext())
				.join(getJoined())
				.addScans(getScans())
				.cost(getCost())
				.cardinality(getCardinality());
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ScopeNode copy() {
		return new ScopeNodeImpl(this);
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof ScopeNodeImpl;
	}

	/**
	 * Hashes only the children and the empty flag, both of which equals also compares, so equal
	 * nodes hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(mNodes, mIsEmpty);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof ScopeNodeImpl) {
			final ScopeNodeImpl aNode = (ScopeNodeImpl) theObj;
			// Both nodes must agree on emptiness and on the child set, and the base class
			// comparison covers the rest; the context is not compared here.
			return aNode.canEquals(this) &&
				   mIsEmpty == aNode.mIsEmpty &&
				   Objects.equals(mNodes, aNode.mNodes) &&
				   super.equals(theObj);
		}

		return false;
	}

	@Override
	public final boolean isEmpty() {
		return mIsEmpty;
	}

	@Override
	public final Iterable<ScanNode> getScans() {
		return FluentIterable.from(mNodes)
						   .filter(ScanNode.class);
	}

	@Override
	public final Iterable<PlanNode> getJoined() {
		return FluentIterable.from(mNodes)
							 .filter(Predicates.not((input) -> input instanceof ScanNode));
	}

	@Override
	public final Collection<PlanNode> getAllNodes() {
		return mNodes;
	}

	@Override
	public int getSize() {
		return mNodes.size();
	}

	@Override
	public Collection<? extends PlanNode> getChildNodes() {
		return mNodes;
	}

	@Override
	public String toString() {
		if (mContext == null) {
			return "Scope[" + mCardinality + "]";
		}
		else {
			return "Scope[" + mCardinality + "](" + mContext + ")";
		}
	}

	@Override
	public boolean contains(final PlanNode theNode) {
		return mNodes.contains(theNode);
	}

	@Override
	public QueryTerm getContext() {
		return mContext;
	}

	static final class ScopeNodeBuilderImpl extends AbstractPlanNodeBuilder<ScopeNode> implements ScopeNodeBuilder {
		/**
		 * One set holds both scans and joined nodes: the LinkedHashSet drops a node added twice
		 * and keeps insertion order, which the built node inherits.
		 */
		private Set<PlanNode> mNodes = Sets.newLinkedHashSet();

		private boolean mIsEmpty = false;

		private QueryTerm mContext;

		/**
		 * True by default, so a joined scope whose context differs is nested rather than merged
		 * until preserveContext(false) is called.
		 */
		private boolean mPreserveContext = true;

		@Override
		public ScopeNodeBuilder cost(final double theCost) {
			return (ScopeNodeBuilder) super.cost(theCost);
		}

		@Override
		public ScopeNodeBuilder cardinality(final Cardinality theCardinality) {
			return (ScopeNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public Collection<PlanNode> getChildNodes() {
			return mNodes;
		}

		/**
		 * Unlike joining an empty builder, this also throws away every node collected so far and
		 * resets cost and cardinality to zero.
		 */
		private ScopeNodeBuilder setEmpty(final boolean theEmpty) {
			mNodes.clear();
			mIsEmpty = theEmpty;
			return cost(0.0).cardinality(Cardinality.of(0.0));
		}

		@Override
		public ScopeNodeBuilder addScan(final ScanNode theNode) {
			mNodes.add(theNode);
			return this;
		}

		@Override
		public ScopeNodeBuilder addScans(final Iterable<ScanNode> theNodes) {
			Iterables.addAll(mNodes, theNodes);
			return this;
		}

		@Override
		public ScopeNodeBuilder removeScan(final ScanNode theNode) {
			mNodes.remove(theNode);
			return this;
		}

		@Override
		public ScopeNodeBuilder removeJoin(final PlanNode theNode) {
			if (theNode instanceof ScanNode) {
				removeScan((ScanNode) theNode);
			}
			else {
				mNodes.remove(theNode);
			}
			return this;
		}

		@Override
		public Iterable<ScanNode> getScans() {
            return FluentIterable.from(mNodes).filter(ScanNode.class);
		}

		@Override
		public Iterable<PlanNode> getAllNodes() {
			return mNodes;
		}

		@Override
		public Iterable<PlanNode> getJoined() {
			return FluentIterable.from(mNodes)
								 .filter(Predicates.not((input) -> input instanceof ScanNode));
		}

		@Override
		public boolean isEmpty() {
			return mIsEmpty;
		}

		@Override
		public ScopeNodeBuilder clearScans() {
			Iterables.removeIf(mNodes, (planNode) -> planNode instanceof ScanNode);
			return this;
		}

		@Override
		public ScopeNodeBuilder clearJoins() {
			Iterables.removeIf(mNodes, (planNode) -> !(planNode instanceof ScanNode));
			return this;
		}

		@Override
		public ScopeNodeBuilder clearNodes() {
			mNodes.clear();
			return this;
		}

		@Override
		public Optional<FilterPlanNode> getFilter() {
			// Returns the first filter in insertion order; any later filters stay in the set but
			// are not reported.
			final Iterator<FilterPlanNode> aFilterIterable = Iterables.filter(mNodes, FilterPlanNode.class).iterator();

			if (aFilterIterable.hasNext()) {
				return Optional.of(aFilterIterable.next());
			} else {
				return Optional.empty();
			}
		}

		@Override
		public ScopeNodeBuilder join(final ScopeNodeBuilder theBuilder) {
			// Three cases, in order: an empty builder marks this scope empty but keeps the nodes
			// it already holds; with context preservation off, or with equal contexts (two nulls
			// count as equal), the other builder's nodes are flattened into this set; otherwise
			// the other builder is built and added as one nested scope. Example: this context A,
			// other context B, preservation on, so the other scope becomes a single child.
			if (theBuilder.isEmpty()) {
				mIsEmpty = true;
			} else if (!mPreserveContext || Objects.equals(mContext, theBuilder.getContext())) {
				Iterables.addAll(mNodes, theBuilder.getAllNodes());
			} else {
				mNodes.add(theBuilder.build());
			}
			return this;
		}

		@Override
		public ScopeNodeBuilder join(final Iterable<? extends PlanNode> theNodes) {
			return join(theNodes.iterator());
		}

		@Override
		public ScopeNodeBuilder join(final Iterator<? extends PlanNode> theNodes) {
			theNodes.forEachRemaining(this::join);
			return this;
		}

		@Override
		public ScopeNodeBuilder join(final PlanNode theNode) {
			// A scope node is turned back into a builder and merged by the rules of
			// join(ScopeNodeBuilder); an Empty node calls setEmpty, which drops all nodes gathered
			// so far, though nodes joined after it are still added; any other type is added as a
			// joined node.
			switch (theNode.getType()) {
				case Scope:
					join(((ScopeNode) theNode).toBuilder());
					break;
				case Scan:
					addScan((ScanNode) theNode);
					break;
				case Empty:
					setEmpty(true);
					break;
				default:
					mNodes.add(theNode);
					break;
			}
			return this;
		}

		@Override
		public NaryPlanNodeBuilder<ScopeNode> children(final Iterable<? extends PlanNode> theChildren) {
			// Clearing scans and then joins empties the whole set before the new children are
			// joined; the empty flag and the context stay as they were.
			clearScans();
			clearJoins();
			join(theChildren);
			return this;
		}

		@Override
		public ScopeNodeBuilder context(QueryTerm theContext) {
			this.mContext = theContext;
			return this;
		}

		@Override
		public QueryTerm getContext() {
			return this.mContext;
		}

		@Override
		public ScopeNodeBuilder preserveContext(boolean thePreserveContext) {
			this.mPreserveContext = thePreserveContext;
			return this;
		}

		@Override
		protected ScopeNode createNode() {
			final ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
			final ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();

			// Variables are gathered from every child before the Singleton filter below, so a
			// dropped Singleton still contributes its variables.
			for (PlanNode aJoined : getAllNodes()) {
				aAllVars.addAll(aJoined.getAllVars());
				aSubjVars.addAll(aJoined.getSubjectVars());
				aPredVars.addAll(aJoined.getPredicateVars());
				aObjVars.addAll(aJoined.getObjectVars());
				aCtxVars.addAll(aJoined.getContextVars());
				aAssuredVars.addAll(aJoined.getAssuredVars());
			}

			return new ScopeNodeImpl(mIsEmpty,
			                         mNodes.size() > 1
			                         ? Collections2.filter(mNodes, n -> n.getType() != PlanNodeType.Singleton)
									 : mNodes,
			                         mContext,
			                         aSubjVars.build(),
			                         aPredVars.build(),
			                         aObjVars.build(),
			                         aCtxVars.build(),
			                         aAssuredVars.build(),
			                         aAllVars.build(),
			                         mCost,
			                         mCardinality);
		}
	}
}
