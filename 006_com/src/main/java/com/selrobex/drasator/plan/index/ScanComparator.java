/*
 * Orders scan nodes by subject, predicate, object and context with VariableComparator, then by
 * named-graph ids. The index order of a scan is not compared, so two scans that differ only there
 * compare equal.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.ScanNode;
import com.google.common.primitives.Longs;

import java.util.Comparator;

/**
 * <p>A way to compare scan nodes as strings of variables, regardless of the index</p>
 *
 */
final class ScanComparator implements Comparator<ScanNode> {

    private final VariableComparator mVarComparator = new VariableComparator();

    private ScanComparator(){}

    private static ScanComparator INSTANCE = new ScanComparator();
    public static ScanComparator instance() {
        // INSTANCE is created eagerly; this check only builds one if the field is null.
        if(INSTANCE == null) {
            INSTANCE = new ScanComparator();
        }
        return INSTANCE;
    }

    @Override
    public int compare(final ScanNode theScanNode, final ScanNode theScanNode1) {
        int aVal = mVarComparator.compare(theScanNode.getSubject(), theScanNode1.getSubject());

        if(aVal != 0){
            return aVal;
        }

        aVal = mVarComparator.compare(theScanNode.getPredicate(), theScanNode1.getPredicate());

        if (aVal !=0) {
            return aVal;
        }

        aVal = mVarComparator.compare(theScanNode.getObject(), theScanNode1.getObject());

        if (aVal != 0) {
            return aVal;
        }

        aVal = mVarComparator.compare(theScanNode.getContext(), theScanNode1.getContext());

        if (aVal == 0) {
            // Arrays compare element by element with a shorter prefix first: [1] sorts before [1,
            // 2], which sorts before [2].
            return Longs.lexicographicalComparator().compare(theScanNode.getNamedGraphs(), theScanNode1.getNamedGraphs());
        }

        return aVal;
    }
}
