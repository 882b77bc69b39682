/*
 * Groups plan nodes under one optional context term, and provides the builder that assembles such
 * groups. The builder keeps nodes in insertion order. It flattens nested scopes that share its
 * context and nests those that don't. It records any empty input as a flag rather than storing a
 * node. On build, it unions the variable sets of every collected node and hands them, with the
 * cost and cardinality as set, to the node, which copies the nodes into an immutable set.
 * toBuilder sends a node's children back through the same join rules.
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
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * An immutable implementation of the {@link ScopeNode} interface.
 * <br /><br/>
 *
 */
final class ScopeNodeImpl extends AbstractPlanNode implements ScopeNode {

	/**
	 * Children in first-insertion order with duplicates dropped. Scans and every other node share
	 * this one collection, which getScans and getJoined split by type on each call.
	 */
	private final ImmutableCollection<PlanNode> mNodes;

    private final QueryTerm mContext;

    /**
     * The variable sets and cost arrive ready-made and are not derived from the nodes here.
     * Copying into an ImmutableSet detaches the node from the passed collection, so a filtered
     * view of a builder's set stops tracking later builder changes.
     */
    ScopeNodeImpl(Collection<PlanNode> theNodes,
                  QueryTerm theContext,
                  ImmutableSet<Integer> theSubjVars,
                  ImmutableSet<Integer> thePredVars,
                  ImmutableSet<Integer> theObjVars,
                  ImmutableSet<Integer> theContextVars,
                  ImmutableSet<Integer> theAssuredVars,
                  ImmutableSet<Integer> theAllVars,
                  double theCost,
                  Cardinality theCardinality) {
        super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mNodes = ImmutableSet.copyOf(theNodes);
        mContext = theContext;
	}

    /**
     * Shares the immutable child collection and context rather than copying them, since neither
     * can change.
     */
    protected ScopeNodeImpl(ScopeNodeImpl theScopeNode) {
        super(theScopeNode);
        mNodes = theScopeNode.mNodes;
        mContext = theScopeNode.mContext;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Scope;
    }

    @Override
    public final ScopeNodeBuilder toBuilder() {
	    return new ScopeNodeBuilderImpl()
                .context(getContext())
                .join(getJoined())
                .addScans(getScans())
                .cost(getCost())
                .cardinality(getCardinality());
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ScopeNode copy() {
        return new ScopeNodeImpl(this);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ScopeNodeImpl;
    }

    /**
     * Hashes only the children; nodes equal under equals always have equal children, so this
     * agrees with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mNodes);
    }

    /**
     * Both sides must accept each other through canEquals, which keeps the check symmetric for
     * subclasses, and the children and base-class state must match; the context is not compared in
     * this method.
     */
    @Override
    public boolean equals(Object theObj) {
        if (theObj == null) {
    		return false;
    	}

        if (theObj == this) {
            return true;
        }

        if (theObj instanceof ScopeNodeImpl) {
            ScopeNodeImpl aNode = (ScopeNodeImpl) theObj;
            return aNode.canEquals(this)
                    && Objects.equals(mNodes, aNode.mNodes)
                    && super.equals(theObj);
        }
        return false;
    }

    /**
     * Builds a fresh immutable list on each call; together with getJoined it partitions
     * getAllNodes.
     */
    @Override
    public final Collection<ScanNode> getScans() {
        return FluentIterable.from(mNodes).filter(ScanNode.class).toList();
    }

    @Override
    public final Collection<PlanNode> getJoined() {
        return FluentIterable.from(mNodes)
                .filter(Predicates.not((PlanNode theNode) -> theNode instanceof ScanNode))
                .toList();
    }

    @Override
    public final Collection<PlanNode> getAllNodes() {
        return mNodes;
    }

    @Override
    public Iterable<PlanNode> getLeafNodes() {
        return FluentIterable.from(mNodes).filter(theNode -> theNode instanceof LeafNode);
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
    public boolean contains(PlanNode theNode) {
        return mNodes.contains(theNode);
    }

    @Override
    public QueryTerm getContext() {
        return mContext;
    }

    /**
     * Delegates to the base class and returns this so callers keep the ScopeNode type; no new node
     * is created.
     */
    @Override
    public ScopeNode setCardinality(Cardinality theCardinality) {
        super.setCardinality(theCardinality);
        return this;
    }

    static final class ScopeNodeBuilderImpl
            extends AbstractPlanNodeBuilder<ScopeNode>
            implements ScopeNodeBuilder {

        /**
         * The LinkedHashSet keeps first-insertion order and ignores a node added twice, so joining
         * the same scan repeatedly leaves one copy.
         */
        private Set<PlanNode> mNodes = Sets.newLinkedHashSet();

        /**
         * Set when an Empty node, or a builder already holding one, is joined. No method here
         * clears it, not even clearNodes or children. Once it is set, createNode ignores the
         * collected nodes.
         */
        private boolean mIsEmpty = false;

        private QueryTerm mContext;

        /**
         * When true, a joined builder with a different context is nested as one built scope; when
         * false, its nodes are merged in flat.
         */
        private boolean mPreserveContext = true;

        @Override
        public ScopeNodeBuilder cost(double theCost) {
            return (ScopeNodeBuilder) super.cost(theCost);
        }

        @Override
        public ScopeNodeBuilder cardinality(Cardinality theCardinality) {
            return (ScopeNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public Collection<PlanNode> getChildNodes() {
            return mNodes;
        }

        @Override
        public ScopeNodeBuilder addScan(ScanNode theNode) {
            mNodes.add(theNode);
            return this;
        }

        @Override
        public ScopeNodeBuilder addScans(Iterable<ScanNode> theNodes) {
            Iterables.addAll(mNodes, theNodes);
            return this;
        }

        @Override
        public ScopeNodeBuilder removeScan(ScanNode theNode) {
            mNodes.remove(theNode);
            return this;
        }

        /**
         * Scans and other nodes live in the same set, so both branches end in a plain removal.
         */
        @Override
        public ScopeNodeBuilder removeJoin(PlanNode theNode) {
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
            return FluentIterable.from(mNodes)
                    .filter(ScanNode.class);
        }

        @Override
        public Iterable<PlanNode> getLeafNodes() {
            return FluentIterable.from(mNodes).filter(theNode -> theNode instanceof LeafNode);
        }

        @Override
        public Collection<PlanNode> getAllNodes() {
            return mNodes;
        }

        @Override
        public Iterable<PlanNode> getJoined() {
            return FluentIterable.from(mNodes)
                    .filter(Predicates.not((PlanNode theNode) -> theNode instanceof ScanNode));
        }

        @Override
        public boolean containsEmptyNode() {
            return mIsEmpty;
        }

        @Override
        public ScopeNodeBuilder clearScans() {
            Iterables.removeIf(mNodes, theNode -> theNode instanceof ScanNode);
            return this;
        }

        @Override
        public ScopeNodeBuilder clearJoins() {
            Iterables.removeIf(mNodes, theNode -> !(theNode instanceof ScanNode));
            return this;
        }

        @Override
        public ScopeNodeBuilder clearNodes() {
            mNodes.clear();
            return this;
        }

        /**
         * Returns the first FilterPlanNode in insertion order, or empty when none was added; any
         * later filters are not returned.
         */
        @Override
        public Optional<FilterPlanNode> getFilter() {
            Iterator<FilterPlanNode> aFilterIterable = Iterables.filter(mNodes, FilterPlanNode.class).iterator();
            if (aFilterIterable.hasNext()) {
                return Optional.of(aFilterIterable.next());
            }
            return Optional.empty();
        }

        /**
         * Cases are checked in this order. An empty source marks this builder empty and adds
         * nothing. If preserveContext is on and the contexts differ (null differs from any term),
         * the source is built and added as one nested scope. Otherwise its nodes are copied in
         * flat, including when both contexts are null. Example: this context g1 and a source with
         * context g2 holding s1 and s2 give one child Scope(g2); a source with context g1 adds s1
         * and s2 directly.
         */
        @Override
        public ScopeNodeBuilder join(ScopeNodeBuilder theBuilder) {
            if (theBuilder.containsEmptyNode()) {
                mIsEmpty = true;
            }
            else if (mPreserveContext && !Objects.equals(mContext, theBuilder.getContext())) {
                mNodes.add(theBuilder.build());
            }
            else {
                Iterables.addAll(mNodes, theBuilder.getAllNodes());
            }
            return this;
        }

        @Override
        public ScopeNodeBuilder join(Iterable<? extends PlanNode> theNodes) {
            return join(theNodes.iterator());
        }

        @Override
        public ScopeNodeBuilder join(Iterator<? extends PlanNode> theNodes) {
            theNodes.forEachRemaining(this::join);
            return this;
        }

        /**
         * Scopes are turned into builders and go through the context rules above. An Empty node
         * only sets the flag and is not stored. Any other type, including Singleton and filters,
         * is added as is.
         */
        @Override
        public ScopeNodeBuilder join(PlanNode theNode) {
            switch (theNode.getType()) {
                case Scope:
                    join(((ScopeNode) theNode).toBuilder());
                    break;
                case Scan:
                    addScan((ScanNode) theNode);
                    break;
                case Empty:
                    mIsEmpty = true;
                    break;
                default:
                    mNodes.add(theNode);
                    break;
            }
            return this;
        }

        /**
         * Clearing scans and then joins empties the set, but the empty flag survives, so a builder
         * that was empty stays empty after its children are replaced.
         */
        @Override
        public NaryPlanNode.NaryPlanNodeBuilder<ScopeNode> children(Iterable<? extends PlanNode> theChildren) {
            clearScans();
            clearJoins();
            return join(theChildren);
        }

        @Override
        public ScopeNodeBuilder context(QueryTerm theContext) {
            mContext = theContext;
            return this;
        }

        @Override
        public QueryTerm getContext() {
            return mContext;
        }

        @Override
        public ScopeNodeBuilder preserveContext(boolean thePreserveContext) {
            mPreserveContext = thePreserveContext;
            return this;
        }

        /**
         * An empty builder yields a scope whose only child is the empty node, with no variables,
         * cost 0 and cardinality 0, while keeping the context.
         */
        @Override
        protected ScopeNode createNode() {
            if (mIsEmpty) {
                return new ScopeNodeImpl(Collections.singleton(PlanNodes.empty()),
                        mContext,
                        ImmutableSet.of(),
                        ImmutableSet.of(),
                        ImmutableSet.of(),
                        ImmutableSet.of(),
                        ImmutableSet.of(),
                        ImmutableSet.of(),
                        0.0,
                        Cardinality.of(0.0));
            }
            final ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();

            // Variables are unioned over every collected node, including Singleton nodes that may
            // be dropped below.
            for (PlanNode aJoined : getAllNodes()) {
                aAllVars.addAll(aJoined.getAllVars());
                aSubjVars.addAll(aJoined.getSubjectVars());
                aPredVars.addAll(aJoined.getPredicateVars());
                aObjVars.addAll(aJoined.getObjectVars());
                aCtxVars.addAll(aJoined.getContextVars());
                aAssuredVars.addAll(aJoined.getAssuredVars());
            }

            // Singletons are dropped only when there is more than one node: {Singleton, s1}
            // becomes {s1}, a lone {Singleton} is kept, and two Singletons alone leave no
            // children.
            return new ScopeNodeImpl(mNodes.size() > 1 ? Collections2.filter(mNodes, n -> n.getType() != PlanNodeType.Singleton) : mNodes,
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
