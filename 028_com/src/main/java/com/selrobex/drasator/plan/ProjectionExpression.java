/*
 * Holds an ordered, immutable list of ProjectionElements and applies them in order to fill a
 * target Solution from a source ValueSolution. The nested Builder collects elements (identity
 * variable copies, renamed variables, or any long-providing expression) and freezes them into that
 * list. The static of(...) shortcuts build identity projections. Lazy Guava views expose the
 * targets of all elements and the source variables of those whose source is a VariableBinding.
 * Equality, hashing and text all follow the element list, including its order.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.Map;

/**
 * An expression for how to remap projections of a solution.
 * <p>
 * Projections can project a constant value or copy a binding from the source solution to this one.
 * </p>
 */
public final class ProjectionExpression implements Iterable<ProjectionElement> {

    /**
     * Order matters: apply writes the elements in this order, so a later element with the same
     * target overwrites an earlier one, and equals is order-sensitive.
     */
    private final ImmutableList<ProjectionElement> mProjections;

    public ProjectionExpression(Iterable<ProjectionElement> theProjections) {
        // copyOf snapshots the iterable, so later changes to the caller's collection do not reach
        // this expression.
        this(ImmutableList.copyOf(theProjections));
    }

    public ProjectionExpression(ImmutableList<ProjectionElement> theProjections) {
        // Stored without copying, since the list is already immutable.
        mProjections = theProjections;
    }

    /**
     * Each var becomes an identity element, e.g. of(1, 4) copies variable 1 into slot 1 and
     * variable 4 into slot 4.
     */
    public static ProjectionExpression of(int... theVars) {
        return builder().add(theVars)
                        .build();
    }

    public static ProjectionExpression of(Iterable<Integer> theVars) {
        return builder().add(theVars)
                        .build();
    }

    public Iterable<Integer> getProjectedVariables() {
        // Lazy view that is recomputed on each iteration: one target per element, in list order,
        // with duplicates kept.
        return Iterables.transform(mProjections, GetProjectionTarget);
    }

    public Iterable<Integer> getSourceVars() {
        // Only elements whose source is a VariableBinding contribute, and constants and other
        // expressions are skipped. For a projection with variable 2 plus a constant into slot 5,
        // this yields only 2.
        return Iterables.transform(Iterables.filter(mProjections, VarBindingsOnly), GetVariable);
    }

    @Override
    public Iterator<ProjectionElement> iterator() {
        return mProjections.iterator();
    }

    public void apply(ValueSolution theSourceSolution, Solution theSolution) {
        // Each element writes only its own target, and theSolution is not cleared first, so slots
        // no element targets keep whatever they held.
        for (ProjectionElement aElem : mProjections) {
            aElem.apply(theSourceSolution, theSolution);
        }
    }

    @Override
    public int hashCode() {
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
        return false;
    }

    @Override
    public String toString() {
        StringBuilder aBuilder = new StringBuilder();
        // Each element renders through ProjectionElement.toString, so of(1, 2) prints "1, 2".
        final String aRender = Joiner.on(", ").join(mProjections);
        return aBuilder.append(aRender).toString();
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
            // Each Integer is unboxed, so a null entry in theVars throws NullPointerException.
            for (int aVar : theVars) {
                mList.add(ProjectionElement.of(aVar));
            }
            return this;
        }

        public Builder add(ProjectionElement theElem) {
            mList.add(theElem);

            return this;
        }

        public Builder add(int theSource, int theVar) {
            // Renames a variable: the binding of theSource is copied into slot theVar, e.g. add(3,
            // 7) copies variable 3 into slot 7.
            mList.add(new ProjectionElement(Expressions.variable(theSource), theVar));

            return this;
        }

        public <T extends Expression & ProvidesLong> Builder add(T theSource, int theVar) {
            // Accepts any expression that also provides a long, such as a constant or a computed
            // expression, as the value for slot theVar.
            mList.add(new ProjectionElement(theSource, theVar));

            return this;
        }

        public ProjectionExpression build() {
            final ImmutableList<ProjectionElement> aList = mList.build();

            return new ProjectionExpression(aList);
        }
    }

    private static final Function<ProjectionElement, Integer> GetProjectionTarget = new Function<ProjectionElement, Integer>() {
        @Override
        public Integer apply(ProjectionElement theProjectionElement) {
            return theProjectionElement.getProjectionTarget();
        }
    };

    private static final Predicate<ProjectionElement> VarBindingsOnly = new Predicate<ProjectionElement>() {
        @Override
        public boolean apply(ProjectionElement theElement) {
            return theElement.getProjectionSource() instanceof VariableBinding;
        }
    };

    private static final Function<ProjectionElement, Integer> GetVariable = new Function<ProjectionElement, Integer>() {
        @Override
        public Integer apply(ProjectionElement theElement) {
            // Only applied after the VarBindingsOnly filter in getSourceVars, which is what makes
            // this cast hold.
            return ((VariableBinding) theElement.getProjectionSource()).getBindingName();
        }
    };

    /**
     * Builds a function from a variable id to its name via the given map; the map is read at each
     * call rather than copied, and ids missing from it map to null.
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
