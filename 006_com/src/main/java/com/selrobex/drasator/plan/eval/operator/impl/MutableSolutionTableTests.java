/*
 * Supplies shared tests that a mutable solution table implementation must pass. A subclass
 * provides create from an iterable, and each test fills a table with generated solutions, then
 * checks membership and size after adds, re-adds and removals. The checks require set-like
 * behaviour: adding a present solution or removing an absent one leaves the size unchanged. Null
 * arguments to add or remove must raise IllegalArgumentException.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.MutableSolutionTable;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

/**
 * A JUnit test suite for any implementation of the {@link MutableSolutionTable} interface.
 *
 * <p>
 * The goal of these tests is to verify that the properties of a SolutionTable are respected.
 */
public abstract class MutableSolutionTableTests extends SolutionTableTests {

	protected final int KEY = 3;

	@Override
	protected abstract MutableSolutionTable create(Iterable<Solution> theIterable);

	/**
	 * The varargs form routes through the iterable factory, so a subclass implements only that
	 * one.
	 */
	@Override
	protected MutableSolutionTable create(Solution... theArray) {
		return create(Arrays.asList(theArray));
	}

	@Test
	public void testAdd() throws Exception {
		int aSize = 15000;

		Collection<Solution> aSoln = generateRandomSolutions(5, aSize);

		SolutionTable aTable = create(aSoln);

		for (Solution s : aSoln) {
		    Assert.assertTrue(aTable.contains(s));
		}

		Assert.assertFalse(aTable.isEmpty());
		// Size must equal the number generated, so all 15000 solutions must be held.
		Assert.assertEquals(aSize, aTable.size());
	}

    @Test
    public void testAddDuplicate() throws Exception {
        int aSize = 15000;

        Collection<Solution> aSoln = generateRandomSolutions(5, aSize);

        MutableSolutionTable aTable = create(aSoln);

        for (Solution s : aSoln) {
            Assert.assertTrue(aTable.contains(s));
        }

        Assert.assertFalse(aTable.isEmpty());
        Assert.assertEquals(aSize, aTable.size());

        // Adding every solution a second time must leave the size at 15000.
        SolutionSequences.addAll(aTable, aSoln);

        Assert.assertFalse(aTable.isEmpty());
        Assert.assertEquals(aSize, aTable.size());
    }

    @Test(expected=IllegalArgumentException.class)
    public void testHandleAddNull() {
        // Null must be rejected even on an empty table.
        create().add(null);
        
    }

    @Test(expected=IllegalArgumentException.class)
    public void testHandleRemoveNull() {
        create().remove(null);
        
    }


    @Test
    public void testRemoveNotExists() throws Exception {
        // removing a solution that is not in the table leaves the table unchanged
        int aSize = 15000;

        Collection<Solution> aSoln = generateRandomSolutions(5, 15000);

        MutableSolutionTable aTable = create(aSoln);

        // A solution from a separate generation call is the one removed; the test expects it to be
        // absent afterwards and the size to stay at 15000.
        Solution toRemove = generateRandomSolutions(5, 1).iterator().next();

        Assert.assertEquals(15000, aTable.size());

        aTable.remove(toRemove);

        Assert.assertFalse(aTable.contains(toRemove));
        Assert.assertEquals(15000, aTable.size());
    }
    

    @Test
    public void testRemoveDuplicate() throws Exception {
        int aSize = 15000;

        Collection<Solution> aSoln = generateRandomSolutions(5, 15000);

        MutableSolutionTable aTable = create(aSoln);

        Solution toRemove = aSoln.iterator().next();

        Assert.assertEquals(15000, aTable.size());

        aTable.remove(toRemove);

        Assert.assertFalse(aTable.contains(toRemove));
        // Removing one present solution drops the count by exactly one, from 15000 to 14999.
        Assert.assertEquals(14999, aTable.size());

        aTable.remove(toRemove); // remove is a no op here.

        Assert.assertFalse(aTable.contains(toRemove));
        Assert.assertEquals(14999, aTable.size());

    }

	@Test
	public void testRemove() throws Exception {
		Collection<Solution> aSoln = generateRandomSolutions(5, 15000);

		MutableSolutionTable aTable = create(aSoln);

		for (Solution s : aSoln) {
			Assert.assertTrue(aTable.contains(s));
		}

		// Removing every inserted solution must empty the table, leaving size 0.
		SolutionSequences.removeAll(aTable, aSoln);

		for (Solution s : aSoln) {
			Assert.assertFalse(aTable.contains(s));
		}

		Assert.assertTrue(aTable.isEmpty());
		Assert.assertEquals(0, aTable.size());
	}

}
