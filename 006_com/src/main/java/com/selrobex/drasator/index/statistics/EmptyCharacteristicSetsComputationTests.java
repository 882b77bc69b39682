/*
 * Checks that merging three characteristic sets down to two folds the 9-subject set into the two
 * larger ones.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.hppc.CarrotUtil;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class EmptyCharacteristicSetsComputationTests {  
    /**
     * Merge the 3 sets into 2
     */
    @Test
    public void testSimpleMerge() {
    	Collection<AbstractCharacteristicSet> aSetCollection = Lists.newArrayList();
    	aSetCollection.add(new MemCharacteristicSet(CarrotUtil.newLongIntOpenHashMap(100L, 1L, 101L, 3L, 106L, 5L), 9L));
    	aSetCollection.add(new MemCharacteristicSet(CarrotUtil.newLongIntOpenHashMap(100L, 1L, 102L, 3L, 104L, 5L, 105L, 6L), 1000L));
    	aSetCollection.add(new MemCharacteristicSet(CarrotUtil.newLongIntOpenHashMap(101L, 1L, 102L, 3L, 104L, 5L, 106L, 6L), 2000L));

    	// The 9-subject set exceeds CHAR_SET_MIN_SIZE, so it is merged rather than dropped. The
    	// assertions expect its counts for 101 and 106 in the 2000-subject set (1+3 = 4, 6+5 = 11)
    	// and its count for 100 in the 1000-subject set (1+1 = 2), with each target's distinct
    	// count rising by 9.
    	aSetCollection = new SubjectCentricEmptyCharacteristicSetComputation().merge(aSetCollection, 2);
    	Assert.assertEquals(2L, aSetCollection.size());
    	Assert.assertTrue(aSetCollection.contains(new MemCharacteristicSet(CarrotUtil.newLongIntOpenHashMap(100L, 2L, 102L, 3L, 104L, 5L, 105L, 6L), 1009L)));
    	Assert.assertTrue(aSetCollection.contains(new MemCharacteristicSet(CarrotUtil.newLongIntOpenHashMap(101L, 4L, 102L, 3L, 104L, 5L, 106L, 11L), 2009L)));
    }  
}
