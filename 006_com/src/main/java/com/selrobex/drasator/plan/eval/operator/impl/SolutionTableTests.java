package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequenceTests;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Random;
import java.util.Set;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public abstract class SolutionTableTests extends SolutionSequenceTests {

	protected final int KEY = 3;
	
    @Override
    protected abstract SolutionTable create(Iterable<Solution> theSolutions) throws OperatorException;

    @Override
    protected SolutionTable create(Solution... theIterable) throws OperatorException {
        return create(Arrays.asList(theIterable));
    }

    @Test
    public void testSingleKeyCompatible() throws Exception {

        // 1000 entries, 7 values each, of which one can be used as a join key
    	
    	// only the value at index 3 is of interest 
        int theNum = 1000;
        int theSize = 7;

        Collection<Solution> aSolns = Sets.newHashSet();
        SolutionFactory aSolnFactory = ArraySolution.createSolutionFactory();

        int curr = 0;
    	for (int i = 0; i < theNum; i++) {
    		Solution aSolution = aSolnFactory.newSolution(theSize);
    		for (int j = 0; j < theSize; j++) {
    			aSolution.set(j, Math.abs(RANDOM.nextLong()));
    		}
    		if (curr == 0 || RANDOM.nextInt() % 5 == 0) {
    			curr++;
    			aSolution.set(KEY, curr);
    		}
    		else {
    			aSolution.set(KEY, curr);
    		}
    		aSolns.add(aSolution);
    	}

        SolutionTable aTable = create(aSolns);

        try {
	        Assert.assertEquals(aSolns.size(), aTable.size());

	        int sum = 0;
	        for (int i = 1; i <= curr; i++) {
	        	Solution s = aSolnFactory.newSolution(theSize);
	        	s.set(KEY, i);
	        	Iteration<Solution,OperatorException> aIter = aTable.compatibleWith(s);
	        	Assert.assertTrue(aIter != null);
	
	        	try {
	        		while (aIter.hasNext()) {
	        			Solution aSoln = aIter.next();
                        Assert.assertEquals(i, aSoln.get(KEY));
	        			sum++;
	        		}
	        	}
	        	finally {
	        		aIter.close();
	        	}
	        }
	        Assert.assertEquals(aSolns.size(), sum);
        }
        finally {
            aTable.close();
        }
    }

    //TODO test multi-column keys
    @Ignore
    @Test
    public void testMultiKeyCompatible() {
    }

    @Test
    public void testIterateAll() throws Exception {
        Collection<Solution> aSoln = generateRandomSolutions(5, 15);
        SolutionTable aTable = create(aSoln);

        try {
            Set<Solution> aResult = Iterations.set(aTable.iteration());
            Assert.assertEquals(aSoln, aResult);
        }
        finally {
            aTable.close();
        }
    }

    // WARNING! This test breaks the contract of SolutionSequenceTests by making the assumption
    // that the general, make up solutions generated here, could never exist within an actual
    // sequence.  Returned solutions can never be modified in order to make them valid, which is the
    // purpose of taking a random solution and editing the value to make it match what is in
    // the query
    @Override
    @Test
    public void testContains() throws Exception {
        Collection<Solution> aSoln = generateRandomSolutions(5, 5);
        Collection<Solution> aNotSoln = generateRandomSolutions(5, 5);

        SolutionTable aTable = create(aSoln);

        try {
	        for (Solution s : aSoln) {
	            Assert.assertTrue(aTable.contains(s));
	        }
	
	        for (Solution s : aNotSoln) {
	            Assert.assertFalse(aTable.contains(s));
	        }
        }
        finally {
            aTable.close();
        }
    }

    static final Random RANDOM = new Random();

    protected Collection<Solution> generateRandomSolutions(int theSize, int theNum) {
        Collection<Solution> aSolns = Sets.newHashSet();
        SolutionFactory aSolnFactory = ArraySolution.createSolutionFactory();

        for (int i = 0; i < theNum; i++) {
            Solution aSolution = aSolnFactory.newSolution(theSize);
            for (int j = 0; j < theSize; j++) {
                aSolution.set(j, Math.abs(RANDOM.nextLong()));
            }
            aSolution.setValue(aSolution.get(KEY));
            aSolns.add(aSolution);
        }

        return aSolns;
    }
}
