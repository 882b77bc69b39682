package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.List;
import java.util.Random;

import org.junit.Assert;

public class SkippingTest {

    /**
     * Randomly skip to solutions of the expected output and verify expected behavior.
     */
    static void testSkipTo(Operator theOp, List<Solution> theFullOutput, SolutionComparator theComparator, long theSeed)
            throws OperatorException {

        double SKIP_PROBABILITY = 0.7d;

        Solution aPrevious = null;

        Random aRandom = new Random(theSeed);

        int i = 0;
        while (i < theFullOutput.size()) {

            Solution aNext = theFullOutput.get(i);

            if (aPrevious != null && theComparator.compare(aPrevious, aNext) < 0) {
                // only skip if the solution at index i is different than the one
                // at index i-1 (if i > 0). it's not possible to always compute a skipped
                // solution equal to the last one seen when there are multiple
                // solutions with the same key.
                final double v = aRandom.nextDouble();
                if (v > 1 - SKIP_PROBABILITY) {
                    Solution aSkipResult = theOp.skipTo(aNext);

                    Assert.assertEquals("Seed " + theSeed + ", wrong skipping result",
                                        aNext, aSkipResult);

                    if (i < theFullOutput.size() - 1) {
                        Solution aNextAfterSkip = theOp.next();
                        Solution aExpectedNext = theFullOutput.get(i + 1);

                        Assert.assertEquals("Seed " + theSeed + ", wrong next solution after skipping",
                                            aExpectedNext, aNextAfterSkip);

                        aPrevious = aExpectedNext;
                        i += 2;

                        continue; // no intermediate solution between this and the next
                    }
                    else {
                        // skipping was successful but there's no next solution
                        Assert.assertFalse("Seed " + theSeed + ", end of iteration expected",
                                           theOp.hasNext());
                    }
                }
            }

            i++;
            aPrevious = aNext;
        }
    }
}
