/*
 * Orders solutions by comparing their long values one attribute at a time, with caller-chosen
 * attributes checked first and the rest in ascending index order. The constructor fixes that
 * sequence once, and compare walks it until a difference appears.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.primitives.Longs;

import java.util.Comparator;

public class LexicographicSolutionComparator implements Comparator<Solution> {

    private final int[] mAttributes;

    /**
     * For theSize 4 and attributes (2, 0), the sequence becomes [2, 0, 1, 3]; passing more
     * attributes than theSize makes arraycopy throw.
     */
    public LexicographicSolutionComparator(int theSize, int...theAttributes) {
        mAttributes = new int[theSize];

        // the specified attributes come first, the remaining ones follow in their natural order
        System.arraycopy(theAttributes, 0, mAttributes, 0, theAttributes.length);

        int j = theAttributes.length;

        for (int i = 0; i < theSize; i++) {
            if (! isSpecified(theAttributes, i)) {
                mAttributes[j++] = i;
            }
        }
    }

    private boolean isSpecified(int[] theAttributes, int theAttr) {
        for (int aAttr : theAttributes) {
            if (aAttr == theAttr) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int compare(Solution o1, Solution o2) {
        for (int i = 0; i < mAttributes.length; i++) {
            // Longs.compare gives signed numeric order, so -1 sorts before 0; the first unequal
            // attribute decides the result.
            int aCmp = Longs.compare(o1.get(mAttributes[i]), o2.get(mAttributes[i]));
            if (aCmp != 0) {
                return aCmp;
            }
        }

        // Solutions equal on every attribute in the sequence compare as equal.
        return 0;
    }
}
