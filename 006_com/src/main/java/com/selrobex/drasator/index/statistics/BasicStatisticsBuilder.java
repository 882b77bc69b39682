/*
 * Computes property and object statistics for the index by streaming its sorted count orders.
 * Property statistics come from two tasks run concurrently on the shared executor; both write into
 * one PropertyStatistics, and their updates are synchronized on that object. Object statistics
 * come from a single merge over the object and subject count orders. Each pass reports progress to
 * the monitor in batches and times itself for debug logging.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicStatisticsBuilder {

    protected static final Logger LOGGER = LoggerFactory.getLogger(BasicStatisticsBuilder.class);

    /**
     * Number of items processed between progress reports to the monitor.
     */
    private static final int PROGRESS_LIMIT = 10000;

	/**
	 * Compute the property statistics over the index, running the
	 * functional property and object-object cardinality passes concurrently
	 */
    PropertyStatistics computePropertyStatistics(IndexReader theConn, ProgressMonitor theMonitor) throws IndexException {
		PropertyStatistics aPropStats = new PropertyStatistics();
    	try {
    		// Both tasks share aPropStats and write to it under its lock; the call blocks until
    		// both finish, and any failure is wrapped in IndexException.
    		ExecutionGroup.concurrent(DrasatorExecutor.get())
    					  .add(new FindFuncProperties(aPropStats, theConn, theMonitor))
    					  .add(new ComputeOOCardinalities(aPropStats, theConn, theMonitor))
                          .executeAndWait();
    		return aPropStats;
    		
        } catch (Exception e) {
            throw new IndexException(e);
        }
    }

    /**
     * Returns the sum of squared per-object triple counts and, for each node seen both as object
     * and as subject, the sum of the products of its two counts. Example: a node with 3 triples as
     * object and 4 as subject adds 9 to the first sum and 12 to the second.
     */
    ObjectStatistics computeObjectStatistics(IndexReader theConn, ProgressMonitor theMonitor) throws IndexException {
        Timer t = new Timer("char_set_obj.stats");
        t.start();
        Iterator<UnaryCount> aOIter = IndexOrders.selectIterator(theConn, IndexOrder.OC).context(-2L).iterator();
        SkippingIterator<UnaryCount> aSIter = IndexOrders.selectIterator(theConn, IndexOrder.SC).context(-2L).iterator();
        double aOOCard = 0d;
        double aOSCard = 0d;
        UnaryCount aSTriple = null;
        int aLocalProgress = 0;
        while (aOIter.hasNext()) {
            final UnaryCount aOTriple = aOIter.next();
            long aObj = aOTriple.getX();
            // advance the subject iterator to the current object
            if (aSIter.hasNext() && (aSTriple == null || aSTriple.getX() < aObj)) {
                // The subject iterator only moves forward through skipTo, so the two sorted
                // streams are joined in one pass; it stays put while it is at or past the current
                // object id.
                aSTriple = aSIter.skipTo(UnaryCounts.create(aObj, 0, -2L));
            }
            // Objects that never occur as subjects add nothing to the object-subject sum.
            if (aSTriple != null && aSTriple.getX() == aObj) {
                aOSCard += aOTriple.getCount() * aSTriple.getCount();
            }
            aOOCard += Math.pow(aOTriple.getCount(), 2);
            if (aLocalProgress++ == PROGRESS_LIMIT) {
            	theMonitor.increment(aLocalProgress);
            	aLocalProgress = 0;
            }
        }
        // Reports the remainder that did not fill a batch.
        theMonitor.increment(aLocalProgress);
        t.stop();
        LOGGER.debug("{} finished in {}", t.getName(), t.format());
        return new ObjectStatistics(aOOCard, aOSCard);
    }
    
    /**
     * Compute for each property the sum of the squared
     * triple counts per object (object-object cardinality)
     */
    private static class ComputeOOCardinalities implements Callable<PropertyStatistics> {

    	final PropertyStatistics mPropStats;
    	final IndexReader mReader;
    	final ProgressMonitor mMonitor;
    	
    	ComputeOOCardinalities(PropertyStatistics thePropStats, IndexReader theReader, ProgressMonitor theMonitor) {
    		mPropStats = thePropStats;
    		mReader = theReader;
    		mMonitor = theMonitor;
    	}
    	 
		/**
		 * Walks the POC order, which groups entries by property and then by object, summing the
		 * counts of equal objects and adding each object's squared total to the property's sum.
		 * Example: for property p with objects a (count 2) and b (count 3), the change to b adds
		 * 4, and the next property or the end adds 9, giving 13.
		 */
		@Override
		public PropertyStatistics call() throws Exception {
            Timer t = new Timer("char_set_prop.oo_card");
            t.start();			
	        Iterator<BinaryCount> aPOIter = IndexOrders.selectIterator(mReader, IndexOrder.POC).context(-2L).iterator();
	        BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.POC);
	        // -3 marks that no property has been seen yet.
	        long aCurrProp = -3;
	        long aCurrObj = -3;
	        double aOOCard = 0;
	        long aCurrCount = 0;
	        int aLocalProgress = 0;
	        while (aPOIter.hasNext()) { 
	        	final BinaryCount aPOQuad = aPOIter.next();
	        	long aCount = aPOQuad.getCount();
	        	long aObj = aTransformer.getY(aPOQuad);
                long aProp = aTransformer.getX(aPOQuad);
                if (aProp != aCurrProp) {
                	if (aCurrProp != -3) {
                		aOOCard += aCurrCount * aCurrCount;
		                setOOCard(aCurrProp, aOOCard);
		                if (aLocalProgress++ == PROGRESS_LIMIT) {
		                	mMonitor.increment(aLocalProgress);
		                	aLocalProgress = 0;
		                }
                	}
                	// On a new property the running sums restart and aCurrObj takes this entry's
                	// object, so the first entry is accumulated rather than treated as an object
                	// change.
                	aOOCard = 0;
                	aCurrProp = aProp;
                	aCurrObj = aObj;
                	aCurrCount = 0;
                }
            	if (aObj == aCurrObj) {
            		aCurrCount += aCount;
            	}
            	else {	            		
            		 // The object changed: the previous object's squared total is added and
            		 // counting restarts with this entry's count.
            		 aOOCard += aCurrCount * aCurrCount;
            		 aCurrCount = aCount;
            	}
            	aCurrObj = aObj;
	        }
	                
	        // Flushes the last property, whose sum no later property change would store.
	        if (aCurrProp > 0) {
	        	aOOCard += aCurrCount * aCurrCount;
		        setOOCard(aCurrProp, aOOCard);
		        aLocalProgress++;
	        }
	        mMonitor.increment(aLocalProgress);
	        t.stop();
	        LOGGER.debug("{} finished in {}", t.getName(), t.format());
			return mPropStats;
		}

		private void setOOCard(long theProp, double theOOCard) {
			// Synchronized because FindFuncProperties writes the same PropertyStatistics
			// concurrently.
			synchronized (mPropStats) {
				mPropStats.setObjectObjectCardinality(theProp, theOOCard);
			}
		}
    }
    
    /**
     * Mark a property as quasi-functional when its number of
     * distinct subjects is within 5% of its number of triples
     */
    private static class FindFuncProperties implements Callable<PropertyStatistics> {

    	final PropertyStatistics mPropStats;
    	final IndexReader mReader;
    	final ProgressMonitor mMonitor;
    	
    	FindFuncProperties(PropertyStatistics thePropStats, IndexReader theReader, ProgressMonitor theMonitor) {
    		mPropStats = thePropStats;
    		mReader = theReader;
    		mMonitor = theMonitor;
    	}
    	 
		/**
		 * Walks the PSC order; for each property it counts its entries as aPropDomain and sums
		 * their counts as aPropRange. Example: 100 entries and 104 triples give |100 - 104| / 104
		 * ≈ 0.038, below 0.05, so the property is marked quasi-functional.
		 */
		@Override
		public PropertyStatistics call() throws Exception {
            Timer t = new Timer("char_set_prop.func");
            t.start();
            
	        Iterator<BinaryCount> aSPIter = IndexOrders.selectIterator(mReader, IndexOrder.PSC).context(-2L).iterator();
	        BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.PSC);
	        // -1 means no property has been seen yet; the first entry's property becomes the
	        // current one.
	        long aCurrProp = -1;
	        long aProp = -1;
	        long aPropDomain = 0;
	        long aPropRange = 0;
	        long aCount;
	        int aLocalProgress = 0;
	        while (aSPIter.hasNext()) {   
	        	final BinaryCount aSPQuad = aSPIter.next();
	        	aCount = aSPQuad.getCount();
                aProp = aTransformer.getX(aSPQuad);            	
                if (aCurrProp < 0) {
                    aCurrProp = aProp;
                }
                // A larger property id ends the previous property's run, which is tested and then
                // reset.
                if (aProp > aCurrProp) {
                    if ((1.0 * Math.abs(aPropDomain - aPropRange)/Math.max(aPropDomain, aPropRange) < 0.05)){
                    	markAsFunctional(aCurrProp);
                    }
                	aPropRange = 0;
                	aPropDomain = 0;
                	aCurrProp = aProp;
                	if (aLocalProgress++ == PROGRESS_LIMIT) {
                		mMonitor.increment(aLocalProgress);
                		aLocalProgress = 0;
                	}
                }
            	aPropDomain += 1;
            	aPropRange += aCount;
	        }
                
	        // Tests the last property, which no later entry would close.
	        if (aCurrProp > 0) {
            	if ((1.0 * Math.abs(aPropDomain - aPropRange)/Math.max(aPropDomain, aPropRange) < 0.05)){
                	markAsFunctional(aCurrProp);
                }
	        	aLocalProgress++;
	        }
	        mMonitor.increment(aLocalProgress);
	        t.stop();
	        LOGGER.debug("{} finished in {}", t.getName(), t.format());
			return mPropStats;
		}

		private void markAsFunctional(long theCurrProp) {
			synchronized (mPropStats) {
				mPropStats.setIsQuasiFunctional(theCurrProp, true);
			}
		}
    }
}
