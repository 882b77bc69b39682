/*
 * Orders scan nodes lexicographically by subject, predicate, object and context, each compared
 * with a QueryTermComparator, and finally by scope. Normalizer sorts with the shared instance
 * before renaming variables.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.ScanNode;

import java.util.Comparator;

public final class ScanComparator implements Comparator<ScanNode> {

    private final QueryTermComparator mVarComparator;

    /**
     * Shared instance built once in the static block with a fresh QueryTermComparator.
     */
    private static final ScanComparator INSTANCE;

    static {
        INSTANCE = new ScanComparator(new QueryTermComparator());
    }

    public ScanComparator(QueryTermComparator varComparator) {
        mVarComparator = varComparator;
    }

    public static ScanComparator instance() {
        return INSTANCE;
    }

    @Override
    public int compare(ScanNode theScanNode, ScanNode theScanNode1) {
        int aVal = mVarComparator.compare(theScanNode.getSubject(), theScanNode1.getSubject());
        if (aVal != 0) {
            return aVal;
        }

        aVal = mVarComparator.compare(theScanNode.getPredicate(), theScanNode1.getPredicate());
        if (aVal != 0) {
            return aVal;
        }

        aVal = mVarComparator.compare(theScanNode.getObject(), theScanNode1.getObject());
        if (aVal != 0) {
            return aVal;
        }

        aVal = mVarComparator.compare(theScanNode.getContext(), theScanNode1.getContext());
        // Scope is compared only when all four terms tie. Order is never compared, so scans
        // differing only in order compare equal.
        if (aVal == 0) {
            // then just on the scope
            return theScanNode.getScope().compareTo(theScanNode1.getScope());
        }
        return aVal;
    }
}
