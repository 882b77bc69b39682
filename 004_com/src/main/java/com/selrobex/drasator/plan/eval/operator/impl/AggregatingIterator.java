/*
 * Turns a stream of solutions, grouped and delimited by a separator sentinel, into one aggregated
 * solution per group. For each group the group-by values come from its first member, every
 * aggregate is reset and fed each member, and each result is stored as a dictionary id under its
 * target variable. The output solution is one reused object, so a caller must copy it before
 * asking for the next. Creation and close are paired through Disposables, and close also closes
 * the source.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.PeekingIterator;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregatingIterator extends AbstractIterator<Solution> implements CloseableIterator<Solution> {

	private static final Logger LOGGER = LoggerFactory.getLogger(AggregatingIterator.class);
	
	/**
	 * Groups follow one another in this stream, each ended by the mSeparator instance.
	 */
	private final CloseableIterator<Solution> mGroupedSolutions;
	private final Aggregate[] mAggregates;
	private final int[] mGroupByVars;
	private final int[] mTargetVars;
	
	private final MappingDictionary mDictionary;

	/**
	 * Recognised by identity (==) in GroupIterator, not by equality.
	 */
	private final Solution mSeparator;
	
	/**
	 * Reused wrapper that gives aggregates a value view of each member solution.
	 */
	private final ValueSolution mValueSolution;
	/**
	 * Single output object returned for every group and overwritten by the next computeNext call.
	 */
	private final Solution mAggregatedSolution;
	
	public AggregatingIterator(CloseableIterator<Solution> theGroupedSolutions, Solution theSeparator, SolutionFactory<?> theFactory, ObjectIntMap<Aggregate> theAggregates, int[] theGroupByVars, MappingDictionary theDictionary) {
		mGroupedSolutions = theGroupedSolutions;
		mAggregates = new Aggregate[theAggregates.size()];
		mGroupByVars = theGroupByVars;
		mDictionary = theDictionary;
		mSeparator = theSeparator;
		mValueSolution = new ValueSolution(null, mDictionary);
		mAggregatedSolution = getFactory(theFactory, theGroupByVars, theAggregates)
				.newSolution();

		// Parallel to mAggregates: aggregate i writes its result to variable mTargetVars[i], in
		// the map's iteration order.
		mTargetVars = new int[theAggregates.size()];

		int i = 0;
        for (ObjectIntCursor<Aggregate> c : theAggregates) {
			mAggregates[i] = c.key;
            mTargetVars[i] = c.value;
            i++;
		}

        Disposables.markCreated(this);
    }

    /**
     * The output solution's variables are the group-by variables plus every aggregate's target
     * variable.
     */
    private SolutionFactory<?> getFactory(final SolutionFactory<?> theSolutionFactory,
                                          final int[] theGroupVars,
                                          final ObjectIntMap<Aggregate> theAggregates) {
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        for (int aVar : theGroupVars) {
            aBuilder.add(aVar);
        }
        for (IntCursor aCursor : theAggregates.values()) {
            aBuilder.add(aCursor.value);
        }
        return theSolutionFactory.variables(aBuilder.build());
    }

    @Override
    protected Solution computeNext() {

        if (mGroupedSolutions.hasNext()) {
        	// Each group gets a fresh GroupIterator that reads the shared source until it consumes
        	// the separator or the source ends.
        	PeekingIterator<Solution> aGroupIterator = new GroupIterator();
        	
        	// peek leaves the first member in place, so it is still aggregated below.
        	Solution aFirstInGroup = aGroupIterator.peek();
        	for (int aVar : mGroupByVars) {
        		mAggregatedSolution.set(aVar, aFirstInGroup.get(aVar));
        	}
        	
        	aggregateGroup(aGroupIterator);

            return mAggregatedSolution;
        }
        else {
        	return endOfData();
        }
    }
    
    private void aggregateGroup(Iterator<Solution> theGroup) {
    	// Reset first so that values from the previous group do not carry over.
    	resetAggregates();
    	
        LOGGER.trace("Aggregating group");
    	while(theGroup.hasNext()) {
    		Solution aSolution = theGroup.next();
    		
            LOGGER.trace("Aggregating group: next solution {}", aSolution);
    		// Rebinds the shared wrapper to the current member before every aggregate evaluates
    		// it.
    		mValueSolution.set(aSolution, mDictionary);
    		
    		for (Aggregate aAgg : mAggregates) {
    			aAgg.evaluate(mValueSolution);
    		}
    	}
    	
    	for (int i = 0; i < mAggregates.length; i++) {
    		Aggregate aAgg = mAggregates[i];
    		
    		ValueOrError aAggValue = aAgg.get();
    		
    		// An error result leaves the target as 0, which is unbound; otherwise the value is
    		// added to the dictionary and its returned id is stored.
    		mAggregatedSolution.set(mTargetVars[i], aAggValue.isError() ? 0 : mDictionary.add(aAggValue.value()));
    	}

        LOGGER.trace("Aggregating group: output {}", mAggregatedSolution);
    }

	private void resetAggregates() {
		for (Aggregate aAgg : mAggregates) {
			aAgg.reset();
		}
	}

	@Override
	public void close() {
        Disposables.markReleased(this);
        mGroupedSolutions.close();
	}
	
	private class GroupIterator extends AbstractIterator<Solution> implements PeekingIterator<Solution> {

		@Override
		protected Solution computeNext() {
			if (mGroupedSolutions.hasNext()) {
				Solution aNext = mGroupedSolutions.next();
				
				// The separator is consumed here, so the next group starts right after it.
				return aNext == mSeparator ? endOfData() : aNext;
			}
			else {
				return endOfData();
			}
		}
		
	}
}
