/*
 * Reusable add and remove checks for sequences that can change after creation, built on the
 * read-only checks inherited from SolutionSequenceTests. Subclasses supply only the iterable
 * factory. Each test builds a sequence, changes it through the SolutionSequences helpers, checks
 * membership with contains, and closes the sequence in a finally block.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.TestUtil;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public abstract class MutableSolutionSequenceTests extends SolutionSequenceTests {

    /**
     * Narrows the inherited factory's return type so tests can change the result without casting.
     */
    @Override
    protected abstract MutableSolutionSequence create(final Iterable<Solution> theSolns);

    /**
     * Called with no arguments, this passes an empty list, which gives testRemove its empty
     * starting sequence.
     */
    @Override
    protected MutableSolutionSequence create(final Solution... theSolns) {
        return create(Arrays.asList(theSolns));
    }

    @Test
    public void testAdd() throws Exception {
        MutableSolutionSequence aSeq = create(TestUtil.buildRandomSolutions(5, 20, Integer.MAX_VALUE));
        try {
            Collection<Solution> aSolns = TestUtil.buildRandomSolutions(5, 20, Integer.MAX_VALUE);

            // The sequence already holds one random batch, so this checks that a second batch can
            // be merged in and that the merge is reported as a change.
            Assert.assertTrue(SolutionSequences.addAll(aSeq, aSolns));
            for (Solution aSoln : aSolns) {
                Assert.assertTrue(aSeq.contains(aSoln));
            }
        }
        finally {
            aSeq.close();
        }
    }

    @Test
    public void testRemove() throws Exception {
        MutableSolutionSequence aSeq = create();
        try {

            Collection<Solution> aSolns = TestUtil.buildRandomSolutions(5, 20, Integer.MAX_VALUE);

            Assert.assertTrue(SolutionSequences.addAll(aSeq, aSolns));
            for (Solution aSoln : aSolns) {
                Assert.assertTrue(aSeq.contains(aSoln));
            }

            // Because the sequence started empty, no earlier copy of these solutions remains, so
            // each one must stop being contained once removed.
            Assert.assertTrue(SolutionSequences.removeAll(aSeq, aSolns));
            for (Solution aSoln : aSolns) {
                Assert.assertFalse(aSeq.contains(aSoln));
            }
        }
        finally {
            aSeq.close();
        }
    }
}
