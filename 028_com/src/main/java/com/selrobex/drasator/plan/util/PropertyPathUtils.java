package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

public class PropertyPathUtils {

    /**
     * True only when the path is a single scan, at least one end is a variable, and the scan's
     * sort type is compatible with the start or the end variable.
     */
    public static boolean isSimple(PropertyPathPlanNode theNode) {
        if (theNode.getPath() instanceof ScanNode) {
            ScanNode aPath = (ScanNode) theNode.getPath();

            return ((theNode.getPathStart().isVariable() || theNode.getPathEnd().isVariable()) &&
                    (aPath.getSortType().isCompatible(theNode.getPathStart().getName()) ||
                     aPath.getSortType().isCompatible(theNode.getPathEnd().getName())));
        }

        return false;
    }

    /**
     * Get the resulting sort type from transitively applying {@code thePathExpr} over the given
     * path start and end terms.
     *
     * @param thePathStart the variable or constant for the start of the path
     * @param thePathEnd the variable or constant for the end of the path
     * @param thePathExpr the (possibly complex) path expression being evaluated
     * @param theEvalInfo the evaluation info for the property path
     * @param theMinLength the minLength of the property path application
     * @return the sort type of the property path results
     */
    public static SortType getSortType(QueryTerm thePathStart, QueryTerm thePathEnd,
                                       PlanNode thePathExpr, PropertyPathEvaluationInfo theEvalInfo, long theMinLength) {
        // For reversed evaluation, traversal begins at the declared end, so the two terms are
        // swapped before the sort keys are chosen.
        QueryTerm aStart = theEvalInfo.isReversed() ? thePathEnd : thePathStart;
        QueryTerm aEnd = theEvalInfo.isReversed() ? thePathStart : thePathEnd;

        // if the path is fixed at the start we can deduce the sort type
        if (theEvalInfo.getPathStartNodes() != null) {
            return theEvalInfo.getPathStartNodes().getSortType();
        }
        // if either end is bound, the result is unsorted
        else if (aStart.isConstant() || aEnd.isConstant() ||
                 // a positive minimum length needs a simply sorted path expression
                 (theMinLength > 0 && !thePathExpr.getSortType().isSimpleSorted())) {
            return SortType.UNSORTED;
        }
        // otherwise, check if the appropriate end of the path expression is sorted
        else {
            ImmutableSet.Builder<Integer> aSortKeyBuilder = ImmutableSet.builder();

            addSortKeys(aStart, aEnd, thePathExpr, theEvalInfo, aSortKeyBuilder);

            // if the transitive closure 0, then the results are the reflexive paths q(x, x) or q(y, y)
            if (theMinLength == 0) {
                aSortKeyBuilder.add(aStart.getName());

                if (!theEvalInfo.isFixed()) {
                    aSortKeyBuilder.add(aEnd.getName());
                }
            }

            return SortType.by(aSortKeyBuilder.build());
        }
    }

    private static void addSortKeys(QueryTerm thePathStart, QueryTerm thePathEnd,
                                       PlanNode thePathExpr, PropertyPathEvaluationInfo theEvalInfo,
                                       ImmutableSet.Builder<Integer> theSortKeyBuilder) {
        // the results are sorted at the appropriate end of the path expression
        Collection<Integer> aPathSortKeys = thePathExpr.getSortType().getSortKeys();

        if (aPathSortKeys.contains(thePathStart.getName())) {
            theSortKeyBuilder.add(thePathStart.getName());
        }

        // Under fixed evaluation the end key is never kept, even when the path expression is
        // sorted on it.
        if (aPathSortKeys.contains(thePathEnd.getName()) &&
            !theEvalInfo.isFixed()) {
            theSortKeyBuilder.add(thePathEnd.getName());
        }
    }
}
