package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.carrotsearch.hppc.LongHashSet;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.trie.Trie;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.Variable;
import com.selrobex.drasator.plan.Variables;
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
 * ABC for {@link AbstractCharacteristicSet}s.
 */
public abstract class AbstractCharacteristicSets  implements Iterable<AbstractCharacteristicSet> {

	/**
	 * Default predicate for {@link #cardinality(IndexReader, Iterable, Predicate)}, it mandates
	 *  an account for every bound object in the query pattern
	 */
	private static Predicate<ScanNode> ACCOUNT_FOR_ALL_BOUND_OBJECTS = new Predicate<ScanNode>() {
			// Always true, so by default every node with a constant subject-side object enters the
			// bound-object analysis below.
			@Override
			public boolean apply(ScanNode input) {
				return true;
			}
			};

	/**
	 * ABC should initialize the case dependant trie
	 */
	protected abstract Trie<AbstractCharacteristicSet> getTrie();

	/**
	 * Populate statistics for the subject <code>theSubject</code> into
	 * <code>theCSet</code>.
	 */
	protected abstract void addSubjectToCharacteristicSet(
	        AbstractCharacteristicSet theCSet, long theSubject);

	/**
	 * Populate statistics for the bound predicate <code>thePredicate</code> with the
	 * object <code>theObject</code> into <code>theCSet</code>.
	 */
	protected abstract void addObjectToCharacteristicSet(AbstractCharacteristicSet theCSet,
	        long theObject, long thePredicate);

	/**
	 * Iterator to traverse the set of subjects stored in <code>theCSet</code>
	 */
	protected abstract LongIterator subjectIterator(AbstractCharacteristicSet theCSet);

	/**
	 * Iterator to traverse the bound objects stored in <code>theCSet</code>
	 */
	protected abstract LongIterator objectIterator(AbstractCharacteristicSet theCSet);

	protected void print(Writer theWriter) {
		try {
			getTrie().print(theWriter);
		}
		catch (IOException anIgnore) {

		}
	}

	/**
	 * Add a {@link AbstractCharacteristicSet} into the Trie store
	 * @param theCharSet
	 */
	public void add(AbstractCharacteristicSet theCharSet) {
		getTrie().put(theCharSet.getSignature().getKeys(), theCharSet);
	}

	/**
	 * Computes the cardinality of a set of quad patterns by summing over the cardinalities of those
	 * sets.
	 * The estimation account for the selectivity of bound objects and bound subject, and for data cleaness
	 * (i.e. if the data presents anomalies, like more than one object for a predicate in a given CS, that
	 * is not considered for the object selectivity cost).
	 * @param theReader
	 * @param theNodes
	 * @return
	 */
	protected double cardinality(IndexReader theReader, Iterable<ScanNode> theNodes) {
		return cardinality(theReader, theNodes, ACCOUNT_FOR_ALL_BOUND_OBJECTS);
	}

	/**
	 * The parameter <code>theAccountForBoundObject</code> allows to specify which node has
	 * to be accounted for the bound object analysis.
	 */
	protected double cardinality(IndexReader theReader, Iterable<ScanNode> theNodes,
	        Predicate<ScanNode> theAccountForBoundObject) {
		Collection<ScanNode> allmatches = null;

		// CARDINALITY = SUM[every CS that matches the bound predicate]
		// 	(distinct(cs) * possSubj(cs) * objSelectivity * subjSelectivity(cs) )

		LongHashSet preds = new LongHashSet();
		// Product over every node with a constant subject; it is applied once, to the summed
		// total, after all sets are visited.
		double subjCorrection = 1.0;
		for (ScanNode aNode : theNodes) {
			// all of these results account for the subject selectivity
			if (aNode.getSubject().isConstant()) {
				// With a constant predicate this is the share of that predicate's triples having
				// this subject, e.g. 10 of 1,000 gives 0.01.
				subjCorrection *= dbSubjectSelectivity(theReader, aNode.getPredicate(), aNode.getSubject());
			}
			// Bound predicates go into a set, so a predicate repeated across nodes counts once in
			// the lookup key; nodes with a variable predicate are kept aside.
			if (aNode.getPredicate().isConstant()) {
				preds.add(aNode.getPredicate().getIndex());
			}
			else {
				// this should be really unlike, but still...
				allmatches = (allmatches == null) ? Lists.<ScanNode>newArrayList() : allmatches;
				allmatches.add(aNode);
			}
		}

		// Sorted so the trie lookup gets one key order whatever the order of the nodes.
		long[] aPreds = preds.toArray();
		Arrays.sort(aPreds);
		Collection<AbstractCharacteristicSet> matchingSets = getMatchingSets(aPreds);
		if (matchingSets.isEmpty()) {
			// -1.0 means no characteristic set matched, including when there is no trie; callers
			// must not read it as a zero estimate.
			return -1.0;
		}

		double cardinality = 0.0;
		for (AbstractCharacteristicSet cs : matchingSets) {
			long aDistinctSubjectCount = cs.getDistinct();
			double multCorrection = 1.0;
			double boundObjectCorrection = 1.0;
			// -1 means no bound-object node has been chosen for this set yet.
			long aFuncPropIndex = -1L;

			for (ScanNode aNode : theNodes) {
				if (!aNode.getPredicate().isConstant()) {
					continue;
				}
				// the bound object analisys
				if (aNode.getObject().isConstant() && theAccountForBoundObject.apply(aNode)) {
					// Share of this predicate's occurrences in the set that carry this object,
					// e.g. 5 of 50 gives 0.1.
					double aObjSelectivity = csObjectSelectivity(cs, aNode.getPredicate(), aNode.getObject());
					// give more weight to the one that returns a highest selectivity
					if (aObjSelectivity < boundObjectCorrection) {
						boundObjectCorrection = aObjSelectivity;
						aFuncPropIndex = aNode.getPredicate().getIndex();
					}
				}
				// correction for multiple occurrences of the property
				else {
					// Average occurrences per subject, floored at 1, e.g. 300 occurrences over 100
					// distinct subjects multiplies by 3.0.
					int aPropertyCount = cs.getPropertyCount(aNode.getPredicate().getIndex());

					double aMultipleSubjectsCorrection = 1.0;
					if (aPropertyCount < aDistinctSubjectCount) {
						aMultipleSubjectsCorrection = 1.0; //TODO workaround to avoid <1 multiplications
					}
					else {
						aMultipleSubjectsCorrection *= (double) aPropertyCount / aDistinctSubjectCount;
					}

					// multiplicative correction
					multCorrection *= aMultipleSubjectsCorrection;

				}
			}

			// assumes functional property at worst
			if (aFuncPropIndex > 0) {
				// The predicate of the chosen bound object also gets its multiplicity factor,
				// floored at 1 the same way.
				double aMultipleSubjectsCorrection = 1.0 * cs.getPropertyCount(aFuncPropIndex) / aDistinctSubjectCount;
				aMultipleSubjectsCorrection = aMultipleSubjectsCorrection < 1.0 ? 1.0 : aMultipleSubjectsCorrection;
				multCorrection *= aMultipleSubjectsCorrection;
			}

			// Example: 100 distinct subjects, multiplicity 3.0 and object selectivity 0.1 add 30
			// to the total.
			cardinality += cs.getDistinct() * multCorrection * boundObjectCorrection;
		}

		// Deal with unbound predicates
		if (allmatches != null) {
			// Each node with a variable predicate scales the total by triples per subject, e.g.
			// 1,000,000 / 50,000 gives 20.
			long aNumOfSubjects = EstimateCardinality.getCardinality(theReader, IndexOrder.S);
			for (ScanNode aScan : allmatches) {
				cardinality *= 1.0 * theReader.size() / aNumOfSubjects;
			}
		}

		// Accounting for bound subject selectivity
		// ----------------------------------------
		cardinality *= subjCorrection;

		return cardinality;

	}
	/**
	 * Returns all matching characteristic sets for the specified bound predicates <code>thePreds</code>.
	 * @TODO: take the estimated size from the CS store directly
	 * @return
	 */
	protected Collection<AbstractCharacteristicSet> getMatchingSets(long[] thePreds) {

		// A null trie yields no matches, which makes cardinality return -1.0.
		return (getTrie() == null) ? Collections.<AbstractCharacteristicSet>emptySet() : getTrie().getAllMatchingValues(thePreds);
	}

	/**
	 * Returns all the <i>approximately</i> matching characteristic sets for the specified bound predicates <code>thePreds</code>.
	 * Approximately stands for the ones that have a superset set of properties (going up to
	 * the root of a Trie variant).
	 * @TODO: take the estimated size from the CS store directly
	 * @return
	 */
	protected Collection<AbstractCharacteristicSet> getApproximatelyMatchingSets(long[] thePreds) {
		return getTrie().getApproximatelyMatchingValues(thePreds);
	}

	/**
	 * Returns the object selectivity of a bound object <code>o</code> within the
	 * characteristic set <code>theCSet</code>.
	 *
	 * @param theCSet
	 * @param p - bound predicate
	 * @param o - bound object
	 * @return the object count / property count within the set
	 */
	private double csObjectSelectivity(AbstractCharacteristicSet theCSet, QueryTerm p, QueryTerm o) {
		double aObjCount  = theCSet.getObjectCount(o.getIndex());
		double aPropCount = theCSet.getPropertyCount(p.getIndex());

		return aObjCount / aPropCount;
	}

	/**
	 * Returns the object selectivity for a PO bound pattern.
	 * @param theReader
	 * @param p
	 * @param o
	 * @return
	 */
	private double dbObjectSelectivity(IndexReader theReader,
			Variable p, Variable o) {

		double aPCard = EstimateCardinality.getCardinality(theReader,
					           Variables.of(0), p, Variables.of(1));

		double aCardOfPO = theReader.getBinaryIndex(IndexOrder.PO)
						 .count(BinaryCounts.create(p.getIndex(), o.getIndex(), -1L));

		return aCardOfPO / aPCard;
	}

	/**
	 * Fraction of the predicate's triples whose subject is s; with a variable predicate, the
	 * subject's triple count over the size of the S unary index.
	 */
	private double dbSubjectSelectivity(IndexReader theReader, QueryTerm p, QueryTerm s) {
		if (p.isConstant()) {
			double aPCard = EstimateCardinality.getCardinality(theReader, Variables.of(0), p, Variables.of(1));

			double aCardOfSP = theReader.getBinaryIndex(IndexOrder.PS).
			                   count (BinaryCounts.create(p.getIndex(), s.getIndex(), -1L));
			return aCardOfSP / aPCard;
		}
		else {
			return (double) EstimateCardinality.getCardinality(theReader, s, Variables.of(0), Variables.of(1)) / theReader.getUnaryIndex(IndexOrder.S).size();
		}
	}
	/**
	 * Returns the trie size (which stands for the number of distinct emergent sets)
	 */
	public long size() {
		Trie<AbstractCharacteristicSet> aTrie = getTrie();
		// -1 tells a missing trie apart from an empty one, which reports 0.
		return (aTrie!= null) ? aTrie.size() : -1L;
	}

	@Override
	public Iterator<AbstractCharacteristicSet> iterator() {
		// Wrapped so callers cannot remove sets from the trie through the iterator.
		return Iterators.unmodifiableIterator(getTrie().values().iterator());
	}

	/**
	 * Returns all the Characteristic Set stored
	 *
	 * @return the list of Characteristic Set
	 */
	protected List<AbstractCharacteristicSet> getAllCharacteristicSets() {
		return getTrie().values();
	}
	/**
	 * New sets are always in-memory ones; subclasses override this to change the kind of set
	 * created.
	 */
	protected AbstractCharacteristicSet createNewCharacteristicSet(long theCardinality, LongIntHashMap thePropCounts) {
		return new MemCharacteristicSet(thePropCounts, theCardinality);
	}

}
