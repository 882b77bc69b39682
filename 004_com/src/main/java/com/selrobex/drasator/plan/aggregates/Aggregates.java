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
 * A set of utility methods to provide access to built in aggregate statistics.
 *
 * FIXME: Throughout, in case of error (e.g., we run into something that we can't process), maybe we should
 * throw an IAE. I know sample seems to like to return ValueOrError#Empty as the result, but ValueOrError.Empty isn't
 * a real ValueOrError -- it's never bound to anything.
 */
public final class Aggregates {

    /**
     * Static utility holder; construction always throws.
     */
    private Aggregates() {
        throw new AssertionError();
    }

    public static Aggregate count(Expression theVar, boolean theDistinct) {
        return new Count(theDistinct, theVar);
    }

    public static Aggregate min(Expression theVar, boolean theDistinct) {
        return new Min(theDistinct, theVar);
    }

    public static Aggregate max(Expression theVar, boolean theDistinct) {
        return new Max(theDistinct, theVar);
    }

    public static Aggregate sum(Expression theVar, boolean theDistinct) {
        return new Sum(theDistinct, theVar);
    }

    public static Aggregate avg(Expression theVar, boolean theDistinct) {
        return new Avg(theDistinct, theVar);
    }

    public static Aggregate sample(Expression theVar, boolean theDistinct) {
        return new Sample(theDistinct, theVar);
    }

    public static Aggregate groupConcat(Expression theVar, Expression theSep, boolean theDistinct) {
        // The separator defaults to a single space and is passed before the value expression.
        return new GroupConcat(theDistinct, theSep == null ? Expressions.constant(" ") : theSep, theVar);
    }

    /**
     * Wraps the aggregate with an appropriate distinct-ifier -- maybe none is applied, depending on whether
     * it was request or discovered to be unnecessary -- in order to return a correct aggregate
     * @param theAggregate the aggregate
     * @param theArgSortType the type of sorting of the input to this aggregate
     * @param theValuesFilterFactory
     * @param theSolnFilterFactory
     * @return a distinct aggregate
     */
    public static Aggregate withDistinct(final Aggregate theAggregate, SortType theArgSortType, DistinctLongsFilterFactory theValuesFilterFactory, DistinctSolutionsFilterFactory theSolnFilterFactory) {
        // Non-distinct aggregates pass through unchanged. Distinct ones get a sorted variant only
        // when the input is sorted on exactly what is being made distinct; otherwise a
        // filter-based one is used.
        if (theAggregate.isDistinct()) {
            // A wildcard arg means whole solutions must be distinct, not a single value.
            if (Expressions.isWildcard(theAggregate.getArg())) {
                if (theArgSortType.isSimpleSorted()) {
                  return new SortedDistinctSolutionsAggregate(theAggregate, theArgSortType.getSingleSortKey(), theSolnFilterFactory);
                }
                return new DistinctSolutionsAggregate(theAggregate, theSolnFilterFactory);
            } else {
                // The sorted form needs the single sort key to be the aggregate's own variable.
                if (theArgSortType.isSimpleSorted() &&
                    theArgSortType.getSingleSortKey() == ((Variable) theAggregate.getArg()).getName()) {
                    return new SortedDistinctAggregate(theAggregate);
                }
                return new DistinctAggregate(theAggregate, theValuesFilterFactory);
            }
        } else {
            return theAggregate;
        }
    }

    public static String toExplainString(PlanVarInfo theInfo, Aggregate theAggregate) {
        String aName = theAggregate.getName();

        return aName
               + "("
               + (theAggregate.isDistinct() ? "DISTINCT " : "")
               + theAggregate.getArgs()
                             .stream()
                             .map(theExpr -> SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(theInfo, theExpr))
                             .collect(Collectors.joining(", "))
               + ")";
    }

    public static boolean isCount(Aggregate theAggregate) {
        return theAggregate instanceof Count;
    }

    public static String toSPARQLString(PlanVarInfo theInfo, Aggregate theAggregate) {
        String aSep = ", ";

        if (theAggregate instanceof GroupConcat) {
            // For GroupConcat, the separator text becomes the joiner between rendered args.
            aSep = "; SEPARATOR = " + ((GroupConcat) theAggregate).getSep();
        }

        // Names containing ':' are rendered as IRIs in angle brackets, for example ex:gmean
        // becomes <ex:gmean>; COUNT stays bare.
        String aName = theAggregate.getName().contains(":") ? String.format("<%s>", theAggregate.getName()) : theAggregate.getName();

        return aName
               + "("
               + (theAggregate.isDistinct() ? "DISTINCT " : "")
               + theAggregate.getArgs()
                             .stream()
                             .map(SPARQLRenderer.SPARQLExpressionRenderer.render(theInfo))
                             .collect(Collectors.joining(aSep))
               + ")";
    }
}
