package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Collects a sequence of {@link PlanNode} sets that represent a set of scopes.
 * <p>
 * The scopes are computed according to the standard reordering laws for joins and unions in a relational algebra tree:
 * <pre>
 * Join(P1, P2) = Join(P2, P1)
 * Join(Join(P1, P2), P3) = Join(P1, Join(P2, P3))
 * Join(P1, Union(P2, P3)) = Union(Join(P1, P2), Join(P1, P3))
 * Union(P1, P2) = Union(P2, P1)
 * Union(Union(P1, P2), P3) = Union(P1, Union(P2, P3))
 * Join(Join(P1, P2), Join(P3, P4)) = Join(Join(P1, P3), Join(P2, P4))
 * Join(P1, Join(P2, P3)) = Join(Join(P1, P2), P3)
 * Join(Union(P1, P2), P3) = Union(Join(P1, P3), Join(P2, P3))
 * </pre>
 * <p>
 * So, in essence, all plan nodes can be rearranged according to the given laws. It means, that any node (e.g.) filter, that is applied above an inner join,
 * can be equivalently rearranged, so in result it will be applied to only one of its sides. It means, that there is no structural differences between e.g.
 * filter(join) and join(filter, filter). Thus computing scopes is an intelligent way to squeeze all possible information about potential plan transformation
 * locality. Thus, the scope mechanism allows for more sophisticated plan transformations.
 * <p>
 * The best way to describe the scopes is just to show how it is rewritten during the traversal with the rearrangement laws:
 * <pre>
 * Filter
 * Node = {Filter}
 * Join(Filter, Filter)
 * Node = { Filter, Filter }
 * Filter(Join)
 * Node = {Filter, Filter}
 * Join(Filter, BGP)
 * Node = {Filter, BGP}
 * Filter(Join(BGP, BGP))
 * Node = {Filter, BGP, BGP}
 * //note the complex join
 * Join(Filter, Join(BGP, BGP))
 * Node = {Filter, BGP, BGP}
 * Union(Filter, Join(BGP, BGP))
 * Node = {{Filter}, {BGP, BGP}}
 * </pre>
 * As you can see, any plan node can be rewritten as a set of sets. The inner-most set represents product join, the outermost - union.
 * Note, that it is not just {@link Set<Set>}. There is the special nature of the data structure used in this class. It is a list.
 * The list is used just to have properly ordered elements, when the ordering is important (e.g. on the final step of the visitor traversal).
 */
public abstract class AlgebraicBaseVisitor<T extends Set<PlanNode>> extends CancellablePlanNodeVisitor {

    /**
     * If in a set of scopes the exponential growth may is exceeded this value,
     * limit the number of product nodes to ensure permissible bounded binding sets.
     */
    public static final int DEFAULT_SCOPE_NUMBER_THRESHOLD = 32;

    /**
     * Final scopes appeared in the current subtree
     */
    List<T> mScopes = Lists.newArrayList();
    /**
     * Wraps a node set into the scope type T, so subclasses can attach data to each scope.
     */
    private final Function<Set<PlanNode>, T> mScopeSupplier;
    private final int mMaxScopeNumber;

    /**
     * theMaxscopesize caps how many scopes getSample keeps for each child before they are
     * combined.
     */
    public AlgebraicBaseVisitor(int theMaxscopesize, Function<Set<PlanNode>, T> theSupplier) {
        mMaxScopeNumber = theMaxscopesize;
        mScopeSupplier = theSupplier;
    }

    /**
     * Returns scopes of the current nodes
     *
     * @return the scopes
     */
    public List<T> getScopes() {
        return mScopes;
    }

    protected T scopeOf(PlanNode theNode) {
        return mScopeSupplier.apply(Collections.singleton(theNode));
    }

    protected T scopeOf(Set<PlanNode> theNodes) {
        return mScopeSupplier.apply(theNodes);
    }

    protected T scopeOf(T theFirst, T theSecond) {
        // Builds the union of both scopes' nodes; ImmutableSet drops duplicates and keeps the
        // first scope's order.
        return scopeOf(ImmutableSet.<PlanNode>builder().addAll(theFirst).addAll(theSecond).build());
    }

    @Override
    protected void defaultVisit(PlanNode theNode) {
        // Replaces whatever scopes a previous visit left with a single scope holding just this
        // node, treated as opaque.
        mScopes = Lists.newArrayListWithExpectedSize(1);
        mScopes.add(scopeOf(theNode));
    }

    @Override
    public void visit(final ProjectionPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final OrderPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    /**
     * insert the node as is, do not put this node in a separated scope
     *
     * @param theNode
     */
    @Override
    public void visit(final BindPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(SortPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visitJoin(final JoinPlanNode theJoin) {
        if (!theJoin.isOuter()) {
            visitInnerJoin(theJoin);
        } else {
            // An outer join is not reordered; it stays one opaque scope.
            defaultVisit(theJoin);
        }
    }

    /**
     * mScopes is overwritten by each accept, so the left scopes must be captured before the right
     * side is visited. Each side is sampled first, so the product has at most max * max scopes (32
     * * 32 = 1024 by default) and is not sampled again here.
     */
    void visitInnerJoin(final JoinPlanNode theJoin) {
        theJoin.getLeft().accept(this);
        //cut the scope number
        final List<T> aLeftScopes = getSample(mScopes, mMaxScopeNumber);
        theJoin.getRight().accept(this);
        final List<T> aRightScopes = getSample(mScopes, mMaxScopeNumber);
        mScopes = getCartesianProduct(aLeftScopes, aRightScopes);
    }

    @Override
    public void visit(NaryJoinPlanNode theJoin) {
        visitNaryScope(theJoin.getChildNodes());
    }

    void visitNaryScope(Iterable<? extends PlanNode> theNodes) {
        List<T> aScopeAcc = null;
        for (PlanNode aChild : theNodes) {
            aChild.accept(this);
            List<T> aChildScopes = getSample(mScopes, mMaxScopeNumber);
            if (aScopeAcc == null) {
                aScopeAcc = aChildScopes;
            } else {
                // The accumulator is re-sampled after every product, so an n-ary scope never holds
                // more than the threshold however many children it has.
                aScopeAcc = getCartesianProduct(aScopeAcc, aChildScopes);
                //cut the scope number
                aScopeAcc = getSample(aScopeAcc, mMaxScopeNumber);
            }
        }
        // With no children, the result is one scope holding the singleton node rather than an
        // empty list.
        mScopes = aScopeAcc == null ? Collections.singletonList(scopeOf(PlanNodes.singleton())) : aScopeAcc;
    }

    private List<T> getCartesianProduct(List<T> theLeftScopes, List<T> theRightScopes) {
        final List<T> aScopes = Lists.newArrayListWithExpectedSize(theLeftScopes.size() * theRightScopes.size());
        for (final T aLeftScope : theLeftScopes) {
            for (final T aRightScope : theRightScopes) {
                aScopes.add(scopeOf(aLeftScope, aRightScope));
            }
        }
        return aScopes;
    }

    /**
     * Returns the scopes to keep; callers pass mMaxScopeNumber and use the result in place of the
     * full list.
     */
    protected abstract List<T> getSample(List<T> theScopes, int theThreshold);

    @Override
    public void visit(final UnionPlanNode theNode) {
        theNode.getLeft().accept(this);
        // The left scopes are captured before the right visit overwrites mScopes. Union
        // concatenates without sampling, so scope counts add up.
        final List<T> aLeftScope = mScopes;
        theNode.getRight().accept(this);
        final List<T> aRightScope = mScopes;
        mScopes = Lists.<T>newArrayListWithExpectedSize(aLeftScope.size() + aRightScope.size());
        mScopes.addAll(aLeftScope);
        mScopes.addAll(aRightScope);
    }

    @Override
    public void visit(EmptyNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ScopeNode theNode) {
        visitNaryScope(theNode.getAllNodes());
    }

    /**
     * Plain old java collection
     */
    public static class Scope extends AbstractSet<PlanNode> {

        /**
         * Holds the given set itself, with no copy, so later changes to that set show through this
         * scope.
         */
        Set<PlanNode> mNodes;

        public Scope(Set<PlanNode> theNodes) {
            mNodes = theNodes;
        }

        @Override
        public int size() {
            return mNodes.size();
        }

        @Override
        public boolean contains(Object o) {
            return mNodes.contains(o);
        }

        static Scope of(PlanNode theSingleton) {
            return new Scope(Collections.singleton(theSingleton));
        }

        @Override
        public Iterator<PlanNode> iterator() {
            return mNodes.iterator();
        }

        @Override
        public boolean isEmpty() {
            return mNodes.isEmpty();
        }

        @Override
        public boolean equals(Object atheO) {
            if (atheO == null) {
                return false;
            }
            if (this == atheO) {
                return true;
            }

            // Equal to any collection with the same nodes, and hashCode is the node set's hash, so
            // it stays consistent with other sets.
            if (atheO instanceof Scope) {
                return mNodes.equals(((Scope) atheO).mNodes);
            } else if (atheO instanceof Collection) {
                return mNodes.equals(atheO);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return mNodes.hashCode();
        }
    }
}
