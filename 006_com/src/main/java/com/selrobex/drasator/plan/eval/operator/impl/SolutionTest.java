/*
 * Runs the same solution checks against two factories through JUnit's Parameterized runner, so
 * each test executes once per factory. testComparator checks SolutionComparator ordering on column
 * 1. test runs assertSolution on a fresh five-column solution, covering equality, copying,
 * overwriting, clearing and joining.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class SolutionTest {

    private final SolutionFactory mSolnFactory;

    @Parameterized.Parameters
    public static Collection<Object[]> parameters() {

        // Each inner array is one constructor argument list; adding a factory here adds a full run
        // of every test.
        return Arrays.asList(new Object[][] { { ArraySolution.createSolutionFactory() },
                                              { StaticSolution.createSolutionFactory() } });
    }

    public SolutionTest(SolutionFactory theSolnFactory) {
        mSolnFactory = theSolnFactory;
    }

    @Test
    public void testComparator() {
        SolutionComparator aComp = new SolutionComparator(1);

        Assert.assertEquals(1, aComp.getJoinKey());
        
        // The key column is 1, and 1 < 2 gives -1.
        Assert.assertEquals(-1, aComp.compare(mSolnFactory.newSolution(new long[]{0, 1, 2}), mSolnFactory.newSolution(new long[] { 0, 2, 3 })));
        Assert.assertEquals(0, aComp.compare(mSolnFactory.newSolution(new long[]{0, 1, 2}), mSolnFactory.newSolution(new long[] { 0, 1, 2 })));
        // Only column 1 is compared, so differing column 0 values (5 vs 0) still give 0.
        Assert.assertEquals(0, aComp.compare(mSolnFactory.newSolution(new long[]{5, 2, 3}), mSolnFactory.newSolution(new long[] { 0, 2, 3 })));
        Assert.assertEquals(1, aComp.compare(mSolnFactory.newSolution(new long[]{0, 3, 2}), mSolnFactory.newSolution(new long[] { 0, 2, 3 })));
        // Left key 0 is unbound and sorts after bound 2, giving 1. The next line is the mirror
        // case: bound 1 sorts before unbound 0, giving -1.
        Assert.assertEquals(1, aComp.compare(mSolnFactory.newSolution(new long[]{0, 0, 2}), mSolnFactory.newSolution(new long[] { 0, 2, 3 })));
        Assert.assertEquals(-1, aComp.compare(mSolnFactory.newSolution(new long[]{0, 1, 2}), mSolnFactory.newSolution(new long[] { 0, 0, 3 })));
    }
    
    @Test
    public void test() {
        Solution aSoln = mSolnFactory.newSolution(5);
        assertSolution(aSoln);
    }

    private void assertSolution(Solution aSoln) {
        Assert.assertEquals(5, aSoln.size());


        Assert.assertEquals(aSoln, aSoln);
        Assert.assertEquals(aSoln, aSoln.copy());
        Assert.assertFalse(aSoln.equals(null));
        Assert.assertFalse(aSoln.equals(new Object()));

        Assert.assertEquals(5, aSoln.size());

        aSoln.set(0, 1L);
        aSoln.set(1, 2L);
        aSoln.set(2, 3L);
        aSoln.set(3, 4L);
        aSoln.set(4, 5L);


        Assert.assertEquals(1, aSoln.get(0));
        Assert.assertEquals(2, aSoln.get(1));
        Assert.assertEquals(3, aSoln.get(2));
        Assert.assertEquals(4, aSoln.get(3));
        Assert.assertEquals(5, aSoln.get(4));


        Assert.assertEquals(aSoln, aSoln);
        Assert.assertEquals(aSoln, aSoln.copy());

        // Changing the copy must leave the original untouched, so the copy must not share its
        // values.
        Solution copy = aSoln.copy();
        copy.set(0, 38);
        copy.set(2, 8);

        Assert.assertFalse(aSoln.equals(copy));

        // set(Solution) overwrites this solution's values with the copy's, after which the two are
        // equal.
        aSoln.set(copy);

        Assert.assertEquals(aSoln, copy);

        Solution s2 = aSoln.copy();
        s2.set(0, 48);

        Assert.assertFalse(s2.equals(copy));

        Assert.assertEquals(aSoln, copy);

        // clear sets every column to 0, the unbound value.
        aSoln.clear();
        for (int i = 0; i < aSoln.size(); i++) {
            Assert.assertEquals(0, aSoln.get(i));
        }

        Solution aExpected = aSoln.copy();
        aExpected.clear();
        aExpected.set(0, 8);
        aExpected.set(1, 9);
        aExpected.set(2, 2);
        aExpected.set(3, 6);
        aExpected.set(4, 3);

        // aSoln now holds columns 2..4 = 2,6,3 and toJoin holds columns 0,1,3 = 8,9,6. The only
        // column bound in both is 3, equal at 6, so they can join, and setJoin yields the union
        // 8,9,2,6,3.
        aSoln.set(2, 2);
        aSoln.set(3, 6);
        aSoln.set(4, 3);


        Solution toJoin = aSoln.copy();
        toJoin.clear();
        toJoin.set(0, 8);
        toJoin.set(1, 9);
        toJoin.set(3, 6);

        Assert.assertTrue(aSoln.canJoin(toJoin));

        copy.clear();
        copy.setJoin(aSoln, toJoin);

        Assert.assertEquals(aExpected, copy);

        // Column 3 becomes 9 against aSoln's 6, a conflict on a column bound in both, so joining
        // is refused.
        toJoin.set(3, 9);

        Assert.assertFalse(aSoln.canJoin(toJoin));
    }
}
