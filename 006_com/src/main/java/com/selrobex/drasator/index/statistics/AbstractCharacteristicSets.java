/*
 * Holds characteristic sets in a trie keyed by each set's signature keys and uses them to estimate
 * how many results a group of triple-pattern scans will produce. Subclasses supply the trie and
 * the per-set subject and object bookkeeping; add stores sets in it, and the lookups and the
 * cardinality estimate read them back. The estimate first finds every set whose signature contains
 * all bound predicates, then scales each set's distinct subject count by predicate multiplicities
 * and the tightest bound-object selectivity, and finally applies corrections for unbound
 * predicates and bound subjects taken from the index reader.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.LongOpenHashSet;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.trie.Trie;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p/>
 * A representation of the characteristic set
 * computed over a database
 * </p>
 */
public abstract class AbstractCharacteristicSets implements Iterable<AbstractCharacteristicSet> {

	/**
	 * Default filter for the cardinality estimate: every scan with a bound object contributes its
	 * object selectivity.
	 */
	private static Predicate<ScanNode> ACCOUNT_FOR_ALL_BOUND_OBJECTS = new Predicate<ScanNode>() {
		@Override
		public boolean apply(ScanNode input) {
			return true;
		}
	};

	/**
	 * An IOException from the writer is rethrown unchecked, so callers need no throws clause.
	 */
	protected void print(Writer writer) {
		try {
			getTrie().print(writer);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Add a char set in this set
	 */
	public void add(AbstractCharacteristicSet theCharSet) {
		// Sets are keyed in the trie by their signature keys, the same keys the predicate lookups
		// below match against.
		getTrie().put(theCharSet.getSignature().getKeys(), theCharSet);
	}
	
	/**
	 * Estimate the number of matches that the plan consisting of the scans and joins    
	 * will yield.
	 */
	protected double cardinality(IndexReader theReader, Iterable<ScanNode> theNodes) {
		return cardinality(theReader, theNodes, ACCOUNT_FOR_ALL_BOUND_OBJECTS);
	}
	
    /**
     * Returns -1 when no set holds all the bound predicates, otherwise a non-negative estimate.
     * Example for one set with 100 distinct subjects: a scan on p with an unbound object, where p
     * occurs 300 times, gives multiplier 3. A scan on q with a bound object counted 10 times
     * against 200 for q gives selectivity 0.05 and multiplicity 2. The set then contributes 100 *
     * 6 * 0.05 = 30.
     */
    protected double cardinality(IndexReader theReader, Iterable<ScanNode> theNodes, Predicate<ScanNode> theAccountForBoundObject) {
        Collection<ScanNode> allmatches = null;
        // Bound predicate ids go in a set, so a predicate repeated across scans is looked up once.
        LongOpenHashSet preds = new LongOpenHashSet();
        // Product of the subject selectivities of all scans whose subject is bound; it is applied
        // to the final total.
        double subjCorrection = 1.0d;
    	for (ScanNode aNode : theNodes) {
            if (aNode.getSubject().hasValue()) {
                subjCorrection *= dbSubjectSelectivity(theReader, aNode.getPredicate(), aNode.getSubject());
            }
            if (aNode.getPredicate().hasValue()) {
            	preds.add(aNode.getPredicate().getIndex());
            }
            else {
            	// The list is created lazily, so it stays null when every predicate is bound and
            	// the unbound-predicate scaling below is skipped.
            	allmatches = allmatches == null ? Lists.<ScanNode>newArrayList() : allmatches;
            	allmatches.add(aNode);
            }
    	}
    	long[] aPreds = preds.toArray();
        // Sorted ascending before the trie lookup of the sets that contain all these predicates.
        Arrays.sort(aPreds);
        Collection<AbstractCharacteristicSet> matchingSets = getMatchingSets(aPreds);
    	if (matchingSets.isEmpty()) {
    		// no characteristic set matches the bound predicates
    		return -1.0d;
    	}
    	double cardinality = 0.0;
    	for (AbstractCharacteristicSet cs : matchingSets) {
            long aDistinctSubjectCount = cs.getDistinct();
            double multCorrection = 1.0d, boundObjectCorrection = 1.0d;
            long aFuncPropIndex = -1;
            // Second pass over the scans for each set; scans with an unbound predicate are skipped
            // here and handled after the loop.
            for (ScanNode aNode : theNodes) {            	
            	if (!aNode.getPredicate().hasValue()) {
            		continue;
        		}                     	
            	// Among scans with a bound object, only the one with the smallest object
            	// selectivity is kept, together with its predicate, so several bound objects in
            	// one set do not multiply together.
            	if (aNode.getObject().hasValue() && theAccountForBoundObject.apply(aNode)) {
            		double aObjSelectivity = csObjectSelectivity(cs, aNode.getPredicate(), aNode.getObject());
            		if (aObjSelectivity < boundObjectCorrection) {
            			boundObjectCorrection = aObjSelectivity;
            			aFuncPropIndex = aNode.getPredicate().getIndex();
            		}
            	}
            	else {
            		// this property does not have a bound object
            		// we are interested in these numbers to compute the aggregate multiplier
            		int aPropertyCount = cs.getPropertyCount(aNode.getPredicate().getIndex());
            		// Average occurrences of the predicate per subject in this set, never below 1:
            		// 300 occurrences over 100 subjects give 3, while 50 over 100 give 1.
            		double aMultipleSubjectsCorrection = 1.0d;
            		if (aPropertyCount  < aDistinctSubjectCount) {            		
	            		aMultipleSubjectsCorrection = 1.0d;            		
            		}
            		else {
            			aMultipleSubjectsCorrection = 1.0d * aPropertyCount / aDistinctSubjectCount;
            		}
            		multCorrection *= aMultipleSubjectsCorrection;
            	}        	
            }
            // The predicate that supplied the chosen object selectivity still adds its per-subject
            // multiplicity, floored at 1 like the others.
            if (aFuncPropIndex >= 0) {
        		double aMultipleSubjectsCorrection = 1.0d * cs.getPropertyCount(aFuncPropIndex) / aDistinctSubjectCount;
        		aMultipleSubjectsCorrection = aMultipleSubjectsCorrection < 1.0d ? 1.0d : aMultipleSubjectsCorrection;
            	multCorrection *= aMultipleSubjectsCorrection;
            }
            cardinality += cs.getDistinct() * multCorrection * boundObjectCorrection;
    	}
        if (allmatches != null) {
        	// Each unbound-predicate scan multiplies the total by index size over subject count;
        	// with 1000 triples and 250 subjects that is a factor of 4 per such scan.
        	long aNumOfSubjects = EstimateCardinality.getCardinality(theReader, IndexOrder.S);
        	for (ScanNode aScan : allmatches) {
        		// each scan with an unbound predicate scales by the average number of triples per subject
        		cardinality *= 1.0d * theReader.size() / aNumOfSubjects;
        	}
        }
        return cardinality * subjCorrection;
    }
	
	/**
	 * Get all the matching sets that contain the specified properties
	 */
	protected Collection<AbstractCharacteristicSet> getMatchingSets(long[] thePreds) {
		// A null trie yields no matches, which makes cardinality return -1.
		return getTrie() == null ? Collections.<AbstractCharacteristicSet>emptySet() : getTrie().getAllMatchingValues(thePreds);
	}
	
	/**
	 * Get the sets that approximately match the specified properties 
	 */
	protected Collection<AbstractCharacteristicSet> getApproximatelyMatchingSets(long[] thePreds) {
		// Unlike getMatchingSets, this requires a non-null trie.
		return getTrie().getApproximatelyMatchingValues(thePreds);
	}
	
	/**
	 * Ratio of the set's count for the object to its count for the predicate, e.g. 10 / 200 =
	 * 0.05.
	 */
	private double csObjectSelectivity(AbstractCharacteristicSet theCSet, Variable p, Variable o) {
    	double aObjCount = theCSet.getObjectCount(o.getIndex());
    	double aPropCount = theCSet.getPropertyCount(p.getIndex()); 
    	return aObjCount/aPropCount;
	}
	
    /**
     * compute the cardinality of the property in the database, then count the pairs with given po
     */
    private double dbObjectSelectivity(IndexReader theReader, Variable p, Variable o) {
    	double aPCard = EstimateCardinality.getCardinality(theReader, new Variable(0), p, new Variable(1));
    	return theReader.getBinaryIndex(IndexOrder.PO).count(BinaryCounts.create(p.getIndex(), o.getIndex(), -1)) / aPCard;
    }

	/**
	 * With a bound predicate, the result is the triples with this predicate and subject over all
	 * triples with the predicate, e.g. 5 of 500 gives 0.01. Otherwise it is the triples with this
	 * subject over the number of entries in the unary subject index.
	 */
	private double dbSubjectSelectivity(IndexReader theReader, Variable p, Variable s) {
        if (p.hasValue()) {
        	// compute the cardinality of the property
        	double aPCard = EstimateCardinality.getCardinality(theReader, new Variable(0), p, new Variable(1));
        	return theReader.getBinaryIndex(IndexOrder.PS).count(BinaryCounts.create(p.getIndex(), s.getIndex(), -1)) / aPCard;
        }
        return (double) EstimateCardinality.getCardinality(theReader, s, new Variable(0), new Variable(1))/theReader.getUnaryIndex(IndexOrder.S).size();
	}

	/**
	 * Returns -1 when the subclass has no trie, which distinguishes that case from an empty trie.
	 */
	public long size() {
		Trie<AbstractCharacteristicSet> aTrie = getTrie();
		return aTrie != null ? aTrie.size() : -1l;
	}
	
	@Override
	public Iterator<AbstractCharacteristicSet> iterator() {
		// Wrapped so that callers cannot remove sets through the iterator.
		return Iterators.unmodifiableIterator(getTrie().values().iterator());
	}

	protected List<AbstractCharacteristicSet> getAllCharacteristicSets() {
    	return getTrie().values();
    }

	/**
	 * The default factory builds an in-memory set from the property counts and the distinct
	 * subject count; subclasses may override it.
	 */
	protected AbstractCharacteristicSet createNewCharacteristicSet(long theDistinct, LongIntOpenHashMap thePropCounts) {
		return new MemCharacteristicSet(thePropCounts, theDistinct);
	}
	
	protected abstract void addObjectToCharacteristicSet(AbstractCharacteristicSet theCharSet, long theProperty, long theObject);
	protected abstract void addSubjectToCharacteristicSet(AbstractCharacteristicSet theCharSet, long theSubject);
	protected abstract LongIterator subjectIterator(AbstractCharacteristicSet theCharSet);
	protected abstract LongIterator objectIterator(AbstractCharacteristicSet theCharSet);
	/**
	 * May return null: size, getMatchingSets and therefore cardinality handle that, while the
	 * other methods need a trie.
	 */
	protected abstract Trie<AbstractCharacteristicSet> getTrie();
}
