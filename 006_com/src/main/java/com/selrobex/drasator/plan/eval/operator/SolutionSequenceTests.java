/*
 * Abstract read-only contract checks that any SolutionSequence implementation inherits by
 * supplying a factory that builds a sequence from an iterable of solutions. Each test builds
 * sequences from random solution batches or from nothing. It then queries iteration, contains,
 * size or isEmpty and closes each sequence in a finally block, so the sequence is closed even when
 * an assertion fails.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.TestUtil;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public abstract class SolutionSequenceTests {

    /**
     * Convenience overload for passing solutions as arguments; with no arguments it passes an
     * empty list, which testSize and testEmpty use for their empty case.
     */
    protected SolutionSequence create(final Solution... theSolns) throws Exception {
        return create(Arrays.asList(theSolns));
    }

    /**
     * Declared to throw Exception so that subclasses whose construction can fail may override it;
     * subclasses are free to narrow or drop the throws clause.
     */
    protected abstract SolutionSequence create(final Iterable<Solution> theSolns) throws Exception;

    @Test
    public void testIterate() throws Exception {
        Collection<Solution> aSolns = TestUtil.buildRandomSolutions(5, 20, Integer.MAX_VALUE);

        SolutionSequence aSolnSeq = create(aSolns);
        try {
            // Comparing as hash sets ignores order and duplicate counts, so sequences that return
            // solutions in a different order still pass.
            Assert.assertEquals(Sets.newHashSet(aSolns),
                    Sets.newHashSet(Iterations.toIterator(aSolnSeq.iteration())));
        }
        finally {
            aSolnSeq.close();
        }
    }

    @Test
    public void testContains() throws Exception {
        Collection<Solution> aSolns = TestUtil.buildRandomSolutions(5, 20, Integer.MAX_VALUE);

        SolutionSequence aSolnSeq = create(aSolns);
        try {
            for (Solution aSoln : aSolns) {
                Assert.assertTrue(aSolnSeq.contains(aSoln));
            }

            // A freshly generated random batch is expected to share no solution with the first, so
            // none of its members may be reported as contained.
            for (Solution aSoln : TestUtil.buildRandomSolutions(5, 20, Integer.MAX_VALUE)) {
                Assert.assertFalse(aSolnSeq.contains(aSoln));
            }
        }
        finally {
            aSolnSeq.close();
        }
    }

    @Test
    public void testSize() throws Exception {
        SolutionSequence aSolutionSequence = create();

        try {
            Assert.assertEquals(0, aSolutionSequence.size());
        }
        finally {
            aSolutionSequence.close();
        }

        // The empty sequence is closed before the variable is reused. The random batch built with
        // these arguments is expected to yield exactly 20 solutions.
        aSolutionSequence = create(TestUtil.buildRandomSolutions(5, 20, Integer.MAX_VALUE));

        try {
            Assert.assertEquals(20, aSolutionSequence.size());
        }
        finally {
            aSolutionSequence.close();
        }
    }

    @Test
    public void testEmpty() throws Exception {

        SolutionSequence aSolutionSequence = create();

        try {
            Assert.assertTrue(aSolutionSequence.isEmpty());
        }
        finally {
            aSolutionSequence.close();
        }

        // A small random batch is enough here, since the test only needs a non-empty sequence.
        aSolutionSequence = create(TestUtil.buildRandomSolutions(5, 1, Integer.MAX_VALUE));
        try {
            Assert.assertFalse(aSolutionSequence.isEmpty());
        }
        finally {
            aSolutionSequence.close();
        }
    }

}
