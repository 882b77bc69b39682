package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

/**
 * Sort-order helpers for property path plan nodes; sort keys are compared against the integer
 * names of the path's end terms.
 */
public class PropertyPathUtils {

    // The path is a single scan, at least one end is a variable, and the scan's sort is compatible with one of the ends.
    public static boolean isSimple(PropertyPathPlanNode theNode) {
        // Any path other than a single ScanNode is never simple.
        if (theNode.getPath() instanceof ScanNode) {
            ScanNode aPath = (ScanNode) theNode.getPath();
            return (theNode.getPathStart().isVariable() || theNode.getPathEnd().isVariable()) &&
                    (aPath.getSortType().isCompatible(theNode.getPathStart().getName()) || aPath.getSortType().isCompatible(theNode.getPathEnd().getName()));
        }
        return false;
    }

    public static SortType getSortType(QueryTerm theStart, QueryTerm theEnd, SortType thePathSortType) {
        // A constant at either end, or an inner path that is not simply sorted, makes the whole
        // node UNSORTED.
        if (!isSortable(theStart, theEnd, thePathSortType)) {
            // Not sorted
            return SortType.UNSORTED;
        }

        return getCompatibleSortType(theStart, theEnd, thePathSortType);
    }

    private static boolean isSortable(QueryTerm theStart, QueryTerm theEnd, SortType thePathSortType) {
        // If the start and end are variables, and the inner path is sorted, then we are sorted.
        return theStart.isVariable() && theEnd.isVariable() && thePathSortType.isSimpleSorted();
    }

    private static SortType getCompatibleSortType(QueryTerm theStart, QueryTerm theEnd, SortType thePathSortType) {
        // Since the subject and object are variables, and the path is simply sorted, then the
        // node is sorted by the variables that the path is sorted by.  For example, consider
        // the scan ?x p ?y, if the scan is sorted on ?x and we do ?z (p+) ?y, then the
        // sort on ?x is retained w/ property paths.
        Collection<Integer> aPathSortKeys = thePathSortType.getSortKeys();

        ImmutableSet.Builder<Integer> aKeysBuilder = ImmutableSet.builder();

        // Only end variables the path is actually sorted by are kept, start before end. Example:
        // path keys {3, 7}, start 3, end 5 gives SortType.by({3}). If neither end matches, the key
        // set is empty. If start and end are the same variable, the set holds it once.
        if(aPathSortKeys.contains(theStart.getName())) {
            aKeysBuilder.add(theStart.getName());
        }
        if(aPathSortKeys.contains(theEnd.getName())) {
            aKeysBuilder.add(theEnd.getName());
        }
        return SortType.by(aKeysBuilder.build());
    }
}
