package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.Lists;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/**
 * Algebraic visitor for estimating the final cardinality
 * <p>
 * The cardinality estimation uses the knowledge about the combination rules.
 * It keeps in mind, that each plan has a set of scopes, and each scope is combined
 * using cartesian product. But the overall {@link PlanNode} is done by union all.
 * <p>
 * The overall cardinality is the sum of the cardinalities of all scopes, each multiplied by
 * the coefficient of that scope. When the number of scopes exceeds the threshold, a random
 * sample of the scopes is used instead.
 */
public class AlgebraicVisitor extends AlgebraicBaseVisitor<CardinalityScope> {

    private final Costs mCoster;

    public AlgebraicVisitor(Costs theCoster) {
        this(AlgebraicBaseVisitor.DEFAULT_SCOPE_NUMBER_THRESHOLD, theCoster);
    }

    public AlgebraicVisitor(int theMaxScopeSize, Costs theCoster) {
        super(theMaxScopeSize, (t) -> new CardinalityScope(t));
        mCoster = theCoster;
    }

    @Override
    protected CardinalityScope scopeOf(CardinalityScope theFirst, CardinalityScope theSecond) {
        return CardinalityScope.combine(theFirst, theSecond);
    }

    /**
     * Handle ZeroLengthPlan
     */
    @Override
    public void visit(final PropertyPathPlanNode theNode) {

        // A zero-length match is possible only with min length 0 and both ends variable; otherwise
        // the path is visited as a plain argument.
        if (theNode.getMinLength() > 0 || theNode.getPathStart().isConstant() || theNode.getPathEnd().isConstant()) {
            visitArg(theNode, theNode.getPath());
            return;
        }
        //get an actual cardinality
        final PlanNode aSeed = theNode.getMaxLength() == 1
                ? theNode.getPath()
                : theNode.toBuilder().minLength(1).cardinality(Cardinality.UNKNOWN).build();
        // The zero-length part is modelled as all nodes over the start and end variables.
        AllNodesPlanNode zlp = mCoster.costOf(PlanNodes.allNodes(theNode.getPathStart().getName(), theNode.getPathEnd().getName()));
        final List<CardinalityScope> newScopes = Lists.newArrayListWithExpectedSize(2);
        mCoster.costOf(aSeed).accept(this);
        // The zero-length scope comes first, followed by the seed's scopes, and they add up as a
        // union.
        newScopes.add(new CardinalityScope(Collections.<PlanNode>emptySet(), zlp));
        newScopes.addAll(mScopes);
        mScopes = newScopes;
    }

    private void visitArg(PlanNode theNode, PlanNode theArgument) {
        theArgument.accept(this);

        //update the coefficients of every scope with the coefficient of the node if it and a non-zero argument cardinality are known
        if (theNode.getCardinality().isKnown() && theArgument.getCardinality().isKnown() && theArgument.getCardinality().value() > 0) {
            // Scales every scope by this node's share of its argument. For example, a filter of 25
            // over an argument of 100 multiplies each coefficient by 0.25.
            getScopes().forEach((theScope) -> theScope.mCardinalityCoefficient = theScope.mCardinalityCoefficient * theNode.getCardinality().value() / theArgument.getCardinality().value());
        }
    }

    @Override
    protected void unaryVisit(UnaryPlanNode theNode) {
        visitArg(theNode, theNode.getArg());
    }

    @Override
    public void visit(ReasoningPlanNode theNode) {
        final PlanNode aArg = theNode.getArg();
        // Reasoning over a singleton, bare or wrapped in a scope, is kept as one opaque scope.
        if (aArg instanceof SingletonNode || aArg.equals(PlanNodes.scopeOf(PlanNodes.singleton()))) {
            defaultVisit(theNode);
        } else {
            unaryVisit(theNode);
        }
    }

    @Override
    public void visit(final DistinctPlanNode theNode) {
        //apply the coefficient only if the cardinality is at least probably accurate
        if (theNode.getCardinality().accuracy().compareTo(Accuracy.PROBABLY_ACCURATE) <= 0) {
            unaryVisit(theNode);
        } else {
            theNode.getArg().accept(this);
        }
    }

    @Override
    public void visit(PropertyFunctionPlanNode theNode) {
        //keep the node as a single opaque scope
        defaultVisit(theNode);
    }

    /**
     * Consider the filter ONLY if its cardinality is known.
     * <p>
     * <b>NOTE:</b> Since the filter cardinality in some cases may be overestimated (namely: if the filter expression involves
     * more than one variable), defaulting to UNKNOWN in such cases should be considered instead
     *
     * @param theFilter
     */
    @Override
    public void visit(FilterPlanNode theFilter) {
        if (theFilter.getCardinality().isKnown()) {
            visitArg(theFilter, theFilter.getArg());
        } else {
            //skip this filter scope
            theFilter.getArg().accept(this);
        }
    }

    @Override
    public void visitJoin(final JoinPlanNode theJoin) {
        // An outer join larger than its left side is counted as an inner join. Otherwise only the
        // left side counts. With unknown cardinality it is always counted as inner.
        if (theJoin.isOuter() && theJoin.getCardinality().isKnown()) {
            if (theJoin.getCardinality().value() > theJoin.getLeft().getCardinality().value()) {
                visitInnerJoin(theJoin);
            } else {
                theJoin.getLeft().accept(this);
            }
        } else {
            visitInnerJoin(theJoin);
        }
    }

    @Override
    protected List<CardinalityScope> getSample(List<CardinalityScope> theScopes, int theThreshold) {
        if (theScopes.size() <= theThreshold) {
            return theScopes;
        } else {
            //sample the scopes
            return new RandomSublist<>(theScopes, theThreshold);
        }
    }

    @Override
    public void visit(EmptyNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ScopeNode theNode) {
        visitNaryScope(theNode.getAllNodes());
    }

    @Override
    public void visit(ServicePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ServiceJoinPlanNode theNode) {
        unaryVisit(theNode);
    }

    private static class RandomSublist<T> extends AbstractList<T> {

        private final List<T> mBaseList;
        private final int mSize;

        RandomSublist(List<T> theBaseList, int theSize) {
            mBaseList = theBaseList;
            // Shuffles the caller's list in place; the sample is the first mSize elements of that
            // shuffled list.
            Collections.shuffle(mBaseList);
            mSize = theSize < theBaseList.size() ? theSize : theBaseList.size();
        }

        @Override
        public T get(int index) {
            if (index >= mSize) {
                throw new IndexOutOfBoundsException("index: " + index + ", size: " + size());
            }

            return mBaseList.get(index);
        }

        @Override
        public int size() {
            return mSize;
        }
    }
}
