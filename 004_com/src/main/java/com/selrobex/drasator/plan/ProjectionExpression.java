/*
 * Holds an ordered list of ProjectionElements that together fill one output solution, and apply
 * runs them in list order. Projection combines one or more of these lists. It takes its target set
 * from getProjectedVariables, and its source names from the elements whose source is a plain
 * variable. The Builder and the of factories can create three kinds of element: identity elements
 * for bare ids, renaming elements from a source id to a target id, and elements over any
 * expression that yields a long.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.Objects;

public final class ProjectionExpression implements Iterable<ProjectionElement>, Copyable<ProjectionExpression> {

    private final ImmutableList<ProjectionElement> mProjections;

    public ProjectionExpression(final Iterable<ProjectionElement> projections) {
        this(ImmutableList.copyOf(projections));
    }

    public ProjectionExpression(final ImmutableList<ProjectionElement> projections) {
        mProjections = projections;
    }

    public static ProjectionExpression of(int... theVars) {
        return builder().add(theVars).build();
    }

    public static ProjectionExpression of(Iterable<Integer> theVars) {
        return builder().add(theVars).build();
    }

    /**
     * Lazy view of the targets in element order. Duplicates are kept here and are collapsed only
     * when Projection builds its set.
     */
    public Iterable<Integer> getProjectedVariables() {
        return Iterables.transform(mProjections, theElem -> theElem.getProjectionTarget());
    }

    /**
     * Lazy view of the ids of variable sources only: for elements 1, 2 as 4 and a constant as 5 it
     * yields 1 and 2.
     */
    public Iterable<Integer> getSourceVars() {
        return Iterables.transform(Iterables.filter(mProjections, theElement -> theElement.getProjectionSource() instanceof Variable), theElement -> ((Variable)theElement.getProjectionSource()).getName());
    }

    @Override
    public ProjectionExpression copy() {
        // Deep copy: each element copies its source expression and keeps its target.
        final ImmutableList.Builder<ProjectionElement> aBuilder = ImmutableList.builder();

        for (ProjectionElement aElem : mProjections) {
            aBuilder.add(aElem.copy());
        }

        return new ProjectionExpression(aBuilder.build());
    }

    @Override
    public Iterator<ProjectionElement> iterator() {
        return mProjections.iterator();
    }

    /**
     * Runs each element in list order against the same input, filling the output one target slot
     * at a time. Other slots of the output are not touched here.
     */
    public void apply(final ValueSolution input, final Solution output) {
        for (ProjectionElement aElem : mProjections) {
            aElem.apply(input, output);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mProjections);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        else if (obj instanceof ProjectionExpression) {
            return mProjections.equals(((ProjectionExpression) obj).mProjections);
        }

        return false;
    }

    @Override
    public String toString() {
        return Joiner.on(", ").join(mProjections);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final ImmutableList.Builder<ProjectionElement> mList = ImmutableList.builder();

        public Builder add(int theVar) {
            mList.add(ProjectionElement.of(theVar));
            return this;
        }

        public Builder add(int... theVars) {
            for (int aVar : theVars) {
                mList.add(ProjectionElement.of(aVar));
            }
            return this;
        }

        public Builder add(Iterable<Integer> theVars) {
            for (int aVar : theVars) {
                mList.add(ProjectionElement.of(aVar));
            }
            return this;
        }

        public Builder add(ProjectionElement theElem) {
            mList.add(theElem);
            return this;
        }

        /**
         * Renames a variable: the element reads theSource and writes it to theVar, so add(3, 5)
         * projects 3 as 5.
         */
        public Builder add(int theSource, int theVar) {
            mList.add(new ProjectionElement<>(Expressions.variable(theSource), theVar));
            return this;
        }

        /**
         * Accepts any expression that can yield a long, such as a constant or a computed value.
         */
        public <T extends Expression & ProvidesLong> Builder add(T theSource, int theVar) {
            mList.add(new ProjectionElement<>(theSource, theVar));
            return this;
        }

        /**
         * An empty builder yields an empty expression, since nothing is checked here.
         */
        public ProjectionExpression build() {
            return new ProjectionExpression(mList.build());
        }
    }
}
