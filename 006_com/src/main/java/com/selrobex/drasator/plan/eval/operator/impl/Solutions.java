package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * Utility methods related to {@link Solution}s.
 * 
 */
public final class Solutions {

    private Solutions() {
        throw new AssertionError();
    }

    /**
     * Create a new anonymous {@link Solution} from an array of values.
     * <p>
     * The new solution has multiplicity 1.
     * 
     * @param theSolution   the solution to copy (the array is not modified).
     * 
     * @return              a new anonymous (transient) solution instance.
     */
    public static Solution create(long[] theSolution) {
        return create(theSolution, 1);
    }
    
    /**
     * Create a new anonymous {@link Solution} from an array of values and a multiplicity count.
     * 
     * @param theSolution       the solution to copy (the array is not modified).
     * @param theMult           the multiplicity for the solution
     * 
     * @return                  a new anonymous (transient) solution instance.
     */
    public static Solution create(long[] theSolution, long theMult) {
        return new ArraySolution(theSolution, theMult);
    }
    
    /**
     * Create a new empty {@link Solution} of the given width.
     * 
     * @param theSize   the width of the Solution to create.
     * 
     * @return          a new Solution instance.
     */
    public static Solution create(int theSize) {
        return new ArraySolution(theSize);
    }
    
    /**
     * Return the memory usage in bytes of a single {@link Solution}.
     * 
     * @param theSolution
     * 
     * @return                  the size in bytes of the given Solution
     */
    public static int sizeOf(Solution theSolution) {
        return SIZE_FUNCTION.sizeOf(theSolution);
    }
    
    /**
     * Return the memory usage in bytes of a single {@link Solution} of the given size.
     * 
     * @param theWidth  width of the solution.
     * 
     * @return          the size in bytes of the given Solution
     */
    public static int sizeOf(int theWidth) {
        // 12: 64bit hotspot array header 
        // 8: each long value in the array
        // 32: 64bit hotspot object header
        int aAbstracSolnSize = 32;
        int aArraySize = theWidth * 8 + 12;
        return aAbstracSolnSize + aArraySize;
    }

    public static long offHeapSizeOf(int theWidth) {
    	// 8 bytes per value, plus 8 bytes of overhead
		return 8*theWidth+8;
	}
    
    public static long estimatedHeapUsage(long theCardinality, int theWidth) {
        return theCardinality * sizeOf(theWidth);
    }
    
    public static long estimatedNonHeapUsage(long theCardinality, int theWidth) {
    	return theCardinality * offHeapSizeOf(theWidth);
    }
    
    public static final SizeFunction<Solution> SIZE_FUNCTION = new SizeFunction<Solution>() {
        @Override
        public int sizeOf(Solution theSolution) {
            return Solutions.sizeOf(theSolution.size());
        }      
    };

}
