/*
 * Keeps an ordered, immutable list of ProjectionElement values that together map one input
 * solution onto an output solution. apply runs each element in list order against the same source
 * and target solutions. Two lazy views expose the target ids of all elements and the variable ids
 * read by elements whose source is a variable binding, skipping constant sources. The Builder
 * collects elements from ids, source and target pairs, or ready-made elements, and unlike the
 * Projection builder it accepts an empty list.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * A sequence of ProjectionElements describing a projection of solutions for an operator.
 * </p>
 *
 */
public final class ProjectionExpression implements Iterable<ProjectionElement> {

    private final ImmutableList<ProjectionElement> mProjections;
    
    /**
     * Used by getProjectedVariables; targets come out in element order and duplicates are kept.
     */
    private static final Function<ProjectionElement,Integer> GetProjectionTarget = new Function<ProjectionElement, Integer>() {
        @Override
        public Integer apply(ProjectionElement theProjectionElement) {
            return theProjectionElement.getProjectionTarget();
        }
      }; 
      
      /**
       * Guards the cast in GetVariable, which is only applied after this filter.
       */
      private static final Predicate<ProjectionElement> VarBindingsOnly = new Predicate<ProjectionElement>() {
        @Override
        public boolean apply(ProjectionElement theElement) {
            return theElement.getProjectionSource() instanceof VarBindingProvider;
        }
    };
    
    private static final Function<ProjectionElement,Integer> GetVariable = new Function<ProjectionElement, Integer>() {
        @Override
        public Integer apply(ProjectionElement theElement) {
            return ((VarBindingProvider)theElement.getProjectionSource()).getBindingName();
        }
    };
    
    public ProjectionExpression(Iterable<ProjectionElement> theProjections) {
        this(ImmutableList.copyOf(theProjections));
    }

    public ProjectionExpression(ImmutableList<ProjectionElement> theProjections) {
        mProjections = theProjections;
    }
    
    public static ProjectionExpression of(int... theVars) {
        return builder().add(theVars).build();            
    }
    
    public static ProjectionExpression of(Iterable<Integer> theVars) {
        return builder().add(theVars).build();
    }

    /**
     * Lazy view over the target ids: for elements var 1 as 1, var 2 as 4 and a constant as 5, it
     * yields 1, 4, 5.
     */
    public Iterable<Integer> getProjectedVariables() {
        return Iterables.transform(mProjections, GetProjectionTarget);
    }
    
    /**
     * For the same elements this yields 1, 2: the constant source is filtered out before its
     * binding name would be read.
     */
    public Iterable<Integer> getSourceVars() {
        return Iterables.transform(Iterables.filter(mProjections, VarBindingsOnly), GetVariable);
    }

    @Override
    public Iterator<ProjectionElement> iterator() {
        return mProjections.iterator();
    }
    
    /**
     * Each element reads from theSourceSolution and writes its own target slot in theSolution, in
     * list order.
     */
    public void apply(ValueSolution theSourceSolution, Solution theSolution) {
        for (ProjectionElement aElem : mProjections) {
            aElem.apply(theSourceSolution, theSolution);
        }
    }
    
    @Override
    public int hashCode () {
        return Objects.hashCode(mProjections);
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
        else {
            return false;
        }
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
        
        /**
         * A single int argument resolves to this overload rather than to the varargs one; both add
         * an identity element.
         */
        public Builder add(int theVar){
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
         * Renames a variable: add(2, 4) copies the value of variable 2 into slot 4.
         */
        public Builder add(int theSource, int theVar) {
            mList.add(new ProjectionElement(ValueProviders.variable(theSource), theVar));
            return this;
        }

        public <T extends ValueProvider & ProvidesLong> Builder add(T theSource, int theVar) {
            mList.add(new ProjectionElement(theSource, theVar));
            return this;
        }

        public ProjectionExpression build() {
            ImmutableList<ProjectionElement> aList = mList.build();

            return new ProjectionExpression(aList);
        }

    }
    
    /**
     * Used by Projection.getProjectedVariableNames; each call to the returned function looks its
     * id up in the given map, which is kept by reference.
     */
    static Function<Integer, String> renderVariableName(final Map<Integer, String> theNameLookup) {
        return new Function<Integer, String>() {
            @Override
            public String apply(Integer theInteger) {
                return theNameLookup.get(theInteger);
            }
        };
    }
}
