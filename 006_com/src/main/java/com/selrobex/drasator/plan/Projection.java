/*
 * Holds the projection of solutions onto variables as an ordered list of ProjectionExpression
 * values, and caches the distinct target variable ids of all of them when it is constructed.
 * Instances come from the constructors, the project and of factories, or the Builder, which
 * rejects an empty list. More than one expression makes the projection multiplexed. Equality,
 * hashing and iteration go through the expression list, while size and getProjectedVariables use
 * the deduplicated cache.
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

/**
 * <p>A projection of solutions to a defined set of variables.</p>
 * 
 * @see PlanVarInfo
 */
public final class Projection implements Iterable<ProjectionExpression> {

    private final ImmutableList<ProjectionExpression> mProjections;
    
    /**
     * Maps each expression to its target ids; the constructor concatenates these and a set copy
     * drops duplicates, so expressions [1, 2] and [2, 3] cache {1, 2, 3}.
     */
    private static final Function<ProjectionExpression, Iterable<Integer>> GetVars = new Function<ProjectionExpression, Iterable<Integer>>() {

        @Override
        public Iterable<Integer> apply(ProjectionExpression theProjectionElement) {
            return theProjectionElement.getProjectedVariables();
        }
    };
    
    /*
     * A cache of the set of projected variable values.
     */
    private ImmutableCollection<Integer> mProjectedVars;

    public Projection(ProjectionExpression theProjection) {
        this(ImmutableList.of(theProjection));
    }
    
    public Projection(Iterable<ProjectionExpression> theProjections) {
        this(ImmutableList.copyOf(theProjections));
    }

    /**
     * The list is stored as given and the cache is filled here, so every constructor path leaves
     * the cache set.
     */
    public Projection(ImmutableList<ProjectionExpression> theProjections) {
        mProjections = theProjections;
        mProjectedVars = ImmutableSet.copyOf(Iterables.concat(Iterables.transform(mProjections, GetVars)));
    }

    /**
     * Project the specified variables.
     */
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
     * Counts distinct projected variables, not expressions: for expressions [1, 2] and [2, 3] this
     * is 3, while isMultiplexed is true.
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
        // Brackets each expression: expressions rendering as 1, 2 and as 3 give [1, 2], [3].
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
        else if (obj == this) {
            return true;
        }
        else if (obj instanceof Projection) {
            return mProjections.equals(((Projection) obj).mProjections);
        }
        else {
            return false;
        }
    }

    /**
     * Builds a single expression with one element per id, each projecting the variable onto
     * itself; the transformed view is copied when the expression is constructed.
     */
    public static Projection of(Iterable<Integer> theVars) {
        return new Projection(new ProjectionExpression(Iterables.transform(theVars, new Function<Integer,ProjectionElement>() {
            @Override
            public ProjectionElement apply(Integer theInteger) {
                return ProjectionElement.of(theInteger);
            }
        })));
    }

    /**
     * Lazy view: each id is turned into a name through the lookup map every time the result is
     * iterated.
     */
    public Iterable<String> getProjectedVariableNames(PlanVarInfo theVarInfo) {
        return Iterables.transform(getProjectedVariables(),
                                   ProjectionExpression.renderVariableName(theVarInfo.getVarIndexLookup()));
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
            
            // An empty builder fails here with IllegalStateException, even though the public
            // constructors accept an empty list.
            Preconditions.checkState(!aList.isEmpty());

            return new Projection(aList);
        }
        
    }

}
