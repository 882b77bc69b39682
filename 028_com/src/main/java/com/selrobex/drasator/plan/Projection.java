/*
 * Holds an ordered list of projection expressions and, computed once in the constructor, the
 * distinct variable ids they project. More than one expression makes the projection multiplexed;
 * equality and hashing use only the expression list. Builder gathers expressions and refuses to
 * build from none.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Iterator;

public final class Projection implements Iterable<ProjectionExpression> {
    private final ImmutableList<ProjectionExpression> mProjections;

    /**
     * Maps one expression to its projected ids so the constructor can flatten all expressions in
     * one pass.
     */
    private static final Function<ProjectionExpression, Iterable<Integer>> GetVars = new Function<ProjectionExpression, Iterable<Integer>>() {
        @Override
        public Iterable<Integer> apply(ProjectionExpression theProjectionElement) {
            return theProjectionElement.getProjectedVariables();
        }
    };

    /**
     * A set, so ids projected by several expressions appear once; e.g. expressions [0,1] and [1,2]
     * give {0,1,2}, size 3, multiplexed.
     */
    private ImmutableCollection<Integer> mProjectedVars;

    public Projection(ProjectionExpression theProjection) {
        this(ImmutableList.of(theProjection));
    }

    public Projection(Iterable<ProjectionExpression> theProjections) {
        this(ImmutableList.copyOf(theProjections));
    }

    public Projection(ImmutableList<ProjectionExpression> theProjections) {
        mProjections = theProjections;
        // Computed eagerly, so later reads of the variables or size do no work.
        mProjectedVars = ImmutableSet.copyOf(Iterables.concat(Iterables.transform(mProjections, GetVars)));
    }

    public static Projection project(int... theVars) {
        return project(ProjectionExpression.of(theVars));
    }

    public static Projection project(ProjectionExpression theExpr) {
        return new Projection(theExpr);
    }

    public boolean isMultiplexed() {
        return mProjections.size() > 1;
    }

    /**
     * Counts distinct projected ids, not expressions.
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
        // Brackets each expression, giving e.g. "[e1], [e2]" for two expressions.
        return "[" + Joiner.on("], [").join(mProjections) + "]";
    }

    public ImmutableCollection<Integer> getProjectedVariables() {
        return mProjectedVars;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj instanceof Projection) {
            return mProjections.equals(((Projection) obj).mProjections);
        }

        return false;
    }

    /**
     * Builds a single expression with one element per id, so the result is never multiplexed.
     */
    public static Projection of(Iterable<Integer> theVars) {
        return new Projection(new ProjectionExpression(Iterables.transform(theVars, new Function<Integer, ProjectionElement>() {
            @Override
            public ProjectionElement apply(Integer theInteger) {
                return ProjectionElement.of(theInteger);
            }
        })));
    }

    public Iterable<String> getProjectedVariableNames(PlanVarInfo theVarInfo) {
        // Iterables.transform returns a lazy view, so names are looked up in the var info's lookup
        // each time the result is iterated.
        return Iterables.transform(getProjectedVariables(), ProjectionExpression.renderVariableName(theVarInfo.getVarIndexLookup()));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final ImmutableList.Builder<ProjectionExpression> mBuilder = ImmutableList.builder();

        public Builder add(ProjectionExpression theExpression) {
            mBuilder.add(theExpression);
            return this;
        }

        public Projection build() {
            ImmutableList<ProjectionExpression> aList = mBuilder.build();
            // An empty list fails here with IllegalStateException, although the constructors
            // accept one.
            Preconditions.checkState(!aList.isEmpty());
            return new Projection(aList);
        }
    }
}
