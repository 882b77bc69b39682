/*
 * Keeps characteristic sets in a trie supplied by a subclass, keyed by their signature keys, and
 * estimates the result size of a group of scan nodes. cardinality builds a key from the constant
 * predicates and fetches every set the trie matches for it. It sums each set's distinct subjects,
 * scaled by per-predicate multiplicity and the selectivity of the most selective bound object. It
 * then scales for variable predicates and constant subjects. Subclasses supply the trie and the
 * per-set subject and object bookkeeping.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongIntHashMap;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.trie.Trie;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public abstract class AbstractCharacteristicSets  implements Iterable<AbstractCharacteristicSet> {

	/**
	 * Default filter that lets every constant object narrow the estimate.
	 */
	private static Predicate<ScanNode> ACCOUNT_FOR_ALL_BOUND_OBJECTS = input -> true;

	protected void print(Writer writer) {
		// Any IOException from printing is swallowed, so print never throws.
		try {
			getTrie().print(writer);
		} catch (IOException ioe) {
		}
	}

	public void add(AbstractCharacteristicSet theCharSet) {
		getTrie().put(theCharSet.getSignature().getKeys(), theCharSet);
	}
	
	protected Cardinality cardinality(IndexReader theReader, Iterable<ScanNode> theNodes) {
		return cardinality(theReader, theNodes, ACCOUNT_FOR_ALL_BOUND_OBJECTS);
	}
	
	protected Cardinality cardinality(IndexReader theReader, Iterable<ScanNode> theNodes, Predicate<ScanNode> theAccountForBoundObject) {
		Accuracy aAccurary = Accuracy.MOSTLY_ACCURATE;
		Collection<ScanNode> allmatches = null;
		LongHashSet preds = new LongHashSet();
		double subjCorrection = 1.0;
		// First pass: a constant subject multiplies in its selectivity, a constant predicate joins
		// the lookup key, and a variable-predicate node is set aside for scaling at the end.
		for (ScanNode aNode : theNodes) {
			if (aNode.getSubject().isConstant()) {
				subjCorrection *= dbSubjectSelectivity(theReader, aNode.getPredicate(), aNode.getSubject());
			}
			if (aNode.getPredicate().isConstant()) {
				preds.add(aNode.getPredicate().getIndex());
			}
			else {
				allmatches = allmatches == null ? Lists.newArrayList() : allmatches;
				allmatches.add(aNode);
			}
		}
		long[] aPreds = preds.toArray();
		// The hash set has already removed duplicate predicates; sorting gives the trie an ordered
		// key.
		Arrays.sort(aPreds);
		Collection<AbstractCharacteristicSet> matchingSets = getMatchingSets(aPreds);
		// When no set matches the constant predicates, no estimate is made.
		if (matchingSets.isEmpty()) {
			return Cardinality.UNKNOWN;
		}
		double cardinality = 0.0;
		for (AbstractCharacteristicSet cs : matchingSets) {
			long aDistinctSubjectCount  = cs.getDistinct();
			double multCorrection = 1.0;
			double boundObjectCorrection = 1.0;
			long aFuncPropIndex = -1;
			for (ScanNode aNode : theNodes) {
				aAccurary = Accuracy.takeLessAccurate(aAccurary, aNode.getCardinality().accuracy());
				if (aNode.getPredicate().isConstant()) {
					if (aNode.getObject().isConstant() && theAccountForBoundObject.test(aNode)) {
						double aObjSelectivity = csObjectSelectivity(cs, aNode.getPredicate(), aNode.getObject());
						aAccurary = Accuracy.takeLessAccurate(aAccurary, Accuracy.takeLessAccurate(Accuracy.PROBABLY_ACCURATE, aNode.getCardinality().accuracy()));
						// Only the single most selective bound object is kept, together with its
						// predicate; selectivities are not multiplied. Example: an object seen 10
						// times among a predicate's 200 uses in this set gives 0.05.
						if (aObjSelectivity < boundObjectCorrection) {
							boundObjectCorrection = aObjSelectivity;
							aFuncPropIndex = aNode.getPredicate().getIndex(); 
						}
					}
					else {
						int aPropertyCount = cs.getPropertyCount(aNode.getPredicate().getIndex());
						double aMultipleSubjectsCorrection = 1.0;
						// A predicate used more often than there are distinct subjects multiplies
						// the estimate by its uses per subject. For example, 300 uses over 100
						// subjects gives 3.0, while 80 uses leaves 1.0.
						if (aPropertyCount < aDistinctSubjectCount) {
							aMultipleSubjectsCorrection = 1.0;
						}
						else {
							aMultipleSubjectsCorrection = (double) 1.0*aPropertyCount/aDistinctSubjectCount;
						}
						multCorrection *= aMultipleSubjectsCorrection;
					}	
				}
			}
			// The chosen bound object's predicate skipped the multiplicity branch above, so its
			// uses per subject, floored at 1.0, are applied here.
			if (aFuncPropIndex > 0) {
				double aMultipleSubjectsCorrection = (double) 1.0*cs.getPropertyCount(aFuncPropIndex)/aDistinctSubjectCount;
				aMultipleSubjectsCorrection = aMultipleSubjectsCorrection < 1.0 ? 1.0 : aMultipleSubjectsCorrection;
				multCorrection *= aMultipleSubjectsCorrection;
			}
			cardinality += cs.getDistinct() * multCorrection * boundObjectCorrection;
		}
		// Each variable-predicate node scales the total by reader size over the estimated subject
		// count and downgrades accuracy to POSSIBLY_OFF.
		if (allmatches != null) {
			aAccurary = Accuracy.POSSIBLY_OFF;
			long aNumOfSubjects = (long) EstimateCardinality.getCardinality(theReader, IndexOrder.S).value();
			for (ScanNode aScan : allmatches) {
				cardinality *=  1.0 * theReader.size() / aNumOfSubjects;
			}
		}
		return Cardinality.of(cardinality*subjCorrection, aAccurary);
	}
	
	protected Collection<AbstractCharacteristicSet> getMatchingSets(long[] thePreds) {
		// A missing trie yields no matches, which makes cardinality return UNKNOWN.
		return getTrie() == null ? Collections.<AbstractCharacteristicSet>emptySet() : getTrie().getAllMatchingValues(thePreds);
	}

	protected Collection<AbstractCharacteristicSet> getApproximatelyMatchingSets(long[] thePreds) {
		return getTrie().getApproximatelyMatchingValues(thePreds);
	}



	/**
	 * Share of this set's uses of the predicate that have the given object.
	 */
	private double csObjectSelectivity(AbstractCharacteristicSet theCSet, QueryTerm p, QueryTerm o) {
		double aObjCount = theCSet.getObjectCount(o.getIndex());
		double aPropCount = theCSet.getPropertyCount(p.getIndex());
		return aObjCount/aPropCount;
	}
	@SuppressWarnings("unused")
	private double  dbObjectSelectivity(IndexReader theReader, QueryTerm p, QueryTerm o) {
		double aPCard = EstimateCardinality.elements(theReader, Expressions.variable(0), p, Expressions.variable(1)).value();
		return theReader.getBinaryIndex(IndexOrder.PO).count(BinaryCounts.create(p.getIndex(), o.getIndex(), -1)) / aPCard;
	}

	/**
	 * With a constant predicate, gives the share of that predicate's triples that have this
	 * subject. Otherwise it gives the subject's triple estimate over the size of the subject
	 * index.
	 */
	private double dbSubjectSelectivity(IndexReader theReader, QueryTerm p, QueryTerm s) {
		if (p.isConstant()) {
			double aPCard = EstimateCardinality.elements(theReader, Expressions.variable(0), p, Expressions.variable(1)).value();
			return theReader.getBinaryIndex(IndexOrder.PS).count(BinaryCounts.create(p.getIndex(), s.getIndex(), -1)) / aPCard;
		} else {
			return EstimateCardinality.elements(theReader, s, Expressions.variable(0),Expressions.variable(1)).value() / theReader.getUnaryIndex(IndexOrder.S).size();
		}
	}

	public long size() {
		final Trie<AbstractCharacteristicSet> aTrie = getTrie();
		// Returns -1 when there is no trie, distinct from 0 for an empty one.
		return aTrie != null ? aTrie.size() : -1;
	}
	
	
	public Iterator<AbstractCharacteristicSet> iterator() {
		// Read-only view: callers cannot remove through this iterator.
		return Iterators.unmodifiableIterator(getTrie().values().iterator());
	}


	protected List<AbstractCharacteristicSet> getAllCharacteristicSets() {
		return getTrie().values();
	}

	/**
	 * The default builds an in-memory set from the given property counts and distinct subject
	 * count.
	 */
	protected AbstractCharacteristicSet createNewCharacteristicSet(long theDistinct,
	                                                               LongIntHashMap thePropCounts) {
		return new MemCharacteristicSet(thePropCounts, theDistinct);
	}

	protected abstract Trie<AbstractCharacteristicSet> getTrie();
	
	protected abstract void addSubjectToCharacteristicSet(AbstractCharacteristicSet theCharSet, long theSubject);
	
	protected abstract void addObjectToCharacteristicSet(AbstractCharacteristicSet theCharSet, long thePredicate, 
														 long theObject);
	
	protected abstract LongIterator subjectIterator(AbstractCharacteristicSet theCharSet);
	
	protected abstract LongIterator objectIterator(AbstractCharacteristicSet theCharSet);
	
	
}
