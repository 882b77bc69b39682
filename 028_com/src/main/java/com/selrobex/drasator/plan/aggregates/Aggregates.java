package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.SPARQLRenderer;

import java.util.stream.Collectors;

/**
 * Utility methods for the creation of {@link Aggregate} instances
 */
public final class Aggregates {

    private Aggregates() {
        // Static utility class; creating an instance is an error.
        throw new AssertionError();
    }

    /**
     * Returns a new {@code Aggregate} for the {@code COUNT} function
     */
    public static Aggregate count(final Expression theVar, final boolean theDistinct) {
        return new Count(theDistinct, theVar);
    }

    /**
     * Returns a new {@code Aggregate} for the {@code MIN} function
     */
    public static Aggregate min(final Expression theVar, final boolean theDistinct) {
        return new Min(theDistinct, theVar);
    }

    /**
     * Returns a new {@code Aggregate} for the {@code MAX} function
     */
    public static Aggregate max(final Expression theVar, final boolean theDistinct) {
        return new Max(theDistinct, theVar);
    }

    /**
     * Returns a new {@code Aggregate} for the {@code SUM} function
     */
    public static Aggregate sum(final Expression theVar, final boolean theDistinct) {
        return new Sum(theDistinct, theVar);
    }

    /**
     * Returns a new {@code Aggregate} for the {@code AVG} function
     */
    public static Aggregate avg(final Expression theVar, final boolean theDistinct) {
        return new Avg(theDistinct, theVar);
    }

    /**
     * Returns a new {@code Aggregate} for the {@code SAMPLE} function
     */
    public static Aggregate sample(final Expression theVar, final boolean theDistinct) {
        return new Sample(theDistinct, theVar);
    }

    /**
     * Returns a new {@code Aggregate} for the {@code GROUP_CONCAT} function
     */
    public static Aggregate groupConcat(final Expression theVar, final Expression theSep, final boolean theDistinct) {
        // Without an explicit separator, GROUP_CONCAT joins values with a single space.
        return new GroupConcat(theDistinct, theSep == null ? Expressions.constant(" ") : theSep, theVar);
    }

    /**
     * Wraps a DISTINCT aggregate in the variant that fits its input. A wildcard argument is
     * deduplicated by whole solution; any other argument is deduplicated by value. Input already
     * sorted on a single key gets a sorted variant instead of a filter factory. Non-distinct
     * aggregates are returned unchanged.
     */
    public static Aggregate withDistinct(Aggregate theAggregate, SortType theArgSortType, DistinctLongsFilterFactory theValuesFilterFactory, DistinctSolutionsFilterFactory theSolnFilterFactory) {
        if (theAggregate.isDistinct()) {
            if (Expressions.isWildcard(theAggregate.getArg())) {
                return theArgSortType.isSimpleSorted() ? new SortedDistinctSolutionsAggregate(theAggregate, theArgSortType.getSingleSortKey(), theSolnFilterFactory)
                                                       : new DistinctSolutionsAggregate(theAggregate, theSolnFilterFactory);
            } else {
                // A non-wildcard argument must be a Variable, as the cast requires. The sorted
                // variant is chosen only when the single sort key is that variable.
                return theArgSortType.isSimpleSorted() && theArgSortType.getSingleSortKey() == ((Variable) theAggregate.getArg()).getName() ? new SortedDistinctAggregate(theAggregate) : new DistinctAggregate(theAggregate, theValuesFilterFactory);
            }
        } else {
            return theAggregate;
        }
    }


    /**
     * Renders for plan explanations. The name is used as is and arguments are joined by commas.
     */
    public static String toExplainString(final PlanVarInfo theInfo, final Aggregate theAggregate) {
        final String aName = theAggregate.getName();
        return aName + "(" + (theAggregate.isDistinct() ? "DISTINCT " : "") + theAggregate.getArgs().stream().map(theExpr -> SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(theInfo, theExpr)).collect(Collectors.joining(", ")) + ")";
    }


    public static String toSPARQLString(final PlanVarInfo theInfo, final Aggregate theAggregate) {
        String aSep = ", ";
        if (theAggregate instanceof GroupConcat) {
            // For GROUP_CONCAT the joiner between rendered arguments carries the SEPARATOR clause.
            aSep = "; SEPARATOR = " + ((GroupConcat) theAggregate).getSep();
        }

        // Names containing a colon are written as IRIs in angle brackets. Plain names such as
        // COUNT stay bare.
        String aName = theAggregate.getName().contains(":") ? String.format("<%s>", theAggregate.getName()) : theAggregate.getName();

        return aName + "(" + (theAggregate.isDistinct() ? "DISTINCT " : "") + theAggregate.getArgs().stream().map(SPARQLRenderer.SPARQLExpressionRenderer.render(theInfo)).collect(Collectors.joining(aSep)) + ")";

    }
}
