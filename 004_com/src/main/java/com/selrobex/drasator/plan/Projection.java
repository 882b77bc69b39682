/*
 * Groups one or more ProjectionExpressions into a single projection and precomputes the union of
 * their target variables. Each expression is an ordered list of ProjectionElements, and each
 * element writes one source expression into one target variable. A projection holding more than
 * one expression is multiplexed. Equality and hashing depend only on the expression list, since
 * the target set is derived from it. Instances come from the constructors, the static factories or
 * Builder, and only Builder rejects an empty list.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;

import java.util.Iterator;

public final class Projection implements Iterable<ProjectionExpression>, Copyable<Projection> {

    private final ImmutableList<ProjectionExpression> mProjections;

    /**
     * Distinct target variables over all expressions, with duplicates across expressions
     * collapsed: expressions [1, 2] and [3 as 2] give {1, 2}.
     */
    private final ImmutableSet<Integer> mProjectedVars;

    public Projection(final ProjectionExpression expression) {
        this(ImmutableList.of(expression));
    }

    public Projection(final Iterable<ProjectionExpression> projections) {
        this(ImmutableList.copyOf(projections));
    }

    public Projection(final ImmutableList<ProjectionExpression> projections) {
        // Concatenates each expression's targets and deduplicates them into an ImmutableSet.
        this(projections, ImmutableSet.copyOf(Iterables.concat(Iterables.transform(projections, ProjectionExpression::getProjectedVariables))));
    }

    private Projection(final ImmutableList<ProjectionExpression> projections, final ImmutableSet<Integer> projectedVars) {
        mProjections = projections;
        mProjectedVars = projectedVars;
    }

    public static Projection project(final int... vars) {
        return project(ProjectionExpression.of(vars));
    }

    public static Projection project(final ProjectionExpression expression) {
        return new Projection(expression);
    }

    public static Projection project(final Iterable<ProjectionExpression> exprs) {
        return new Projection(exprs);
    }

    /**
     * True only when more than one expression is held; a single expression is never multiplexed,
     * however many elements it has.
     */
    public boolean isMultiplexed() {
        return mProjections.size() > 1;
    }

    @Override
    public Projection copy() {
        final ImmutableList.Builder<ProjectionExpression> aBuilder = ImmutableList.builder();

        for (ProjectionExpression aExpr : mProjections) {
            aBuilder.add(aExpr.copy());
        }

        // Expressions are copied deeply, while the target set is reused, because copying an
        // element keeps its target.
        return new Projection(aBuilder.build(), mProjectedVars);
    }

    /**
     * Counts distinct projected variables, not expressions: [1, 2] and [3 as 2] give 2.
     */
    public int size() {
        return mProjectedVars.size();
    }

    @Override
    public Iterator<ProjectionExpression> iterator() {
        return mProjections.iterator();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mProjections);
    }

    @Override
    public String toString() {
        return "[" + Joiner.on("], [").join(mProjections) + "]";
    }

    public ImmutableSet<Integer> getProjectedVariables() {
        return mProjectedVars;
    }

    /**
     * Flattens every element of every expression and keeps the names of sources that are plain
     * variables, so constants and computed expressions contribute nothing.
     */
    public ImmutableCollection<Integer> getSourceVariables() {
        return Streams.stream(this)
            .flatMap(Streams::stream)
            .map(ProjectionElement::getProjectionSource)
            .filter(theElem -> theElem instanceof Variable)
            .map(theElem -> (Variable) theElem)
            .map(Variable::getName)
            .collect(ImmutableCollectors.toSet());
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        else if (obj instanceof Projection) {
            return mProjections.equals(((Projection) obj).mProjections);
        }

        return false;
    }

    /**
     * Builds one expression that projects each given variable onto itself, in the given order.
     */
    public static Projection of(int... theVars) {
        return new Projection(new ProjectionExpression(Iterables.transform(Ints.asList(theVars), theVar -> ProjectionElement.of(theVar))));
    }

    public static Projection of(Iterable<Integer> theVars) {
        return new Projection(new ProjectionExpression(Iterables.transform(theVars, theVar -> ProjectionElement.of(theVar))));
    }

    /**
     * Lazy view that maps each projected variable id to its name in the given PlanVarInfo, in the
     * target set's order.
     */
    public Iterable<String> getProjectedVariableNames(final PlanVarInfo theVarInfo) {
        return Iterables.transform(getProjectedVariables(), theVarInfo::getName);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final ImmutableList.Builder<ProjectionExpression> mBuilder = ImmutableList.builder();

        public Builder add(final ProjectionExpression theExpression) {
            mBuilder.add(theExpression);
            return this;
        }

        public Projection build() {
            ImmutableList<ProjectionExpression> aList = mBuilder.build();

            // An empty projection is refused here, although the public constructors accept one.
            Preconditions.checkState(!aList.isEmpty());

            return new Projection(aList);
        }
    }
}
