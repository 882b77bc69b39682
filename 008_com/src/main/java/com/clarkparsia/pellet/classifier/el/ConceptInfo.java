package com.clarkparsia.pellet.classifier.el;

import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * A concept of the EL completion: its derived superclasses, the superclasses still to be processed, the
 * conjunctions it takes part in, and its successor and predecessor links by property. Every concept is its
 * own superclass.
 */
class ConceptInfo {
	private final int mID;

	private final Set<ConceptInfo> mSuperClasses = new HashSet<>();

	private final Queue<ConceptInfo> mSuperClassQueue = new ArrayDeque<>();

	/**
	 * Other conjunct -> the concept standing for the conjunction of this concept and the other one.
	 */
	private final Map<ConceptInfo, ConceptInfo> mConjunctions = new HashMap<>();

	private final SetMultimap<NamedObjectProperty, ConceptInfo> mSuccessors = HashMultimap.create();

	private final SetMultimap<NamedObjectProperty, ConceptInfo> mPredecessors = HashMultimap.create();

	private ConceptInfo mNextQueueElement;

	ConceptInfo(final int theID) {
		mID = theID;
		mSuperClasses.add(this);
	}

	int getID() {
		return mID;
	}

	ConceptInfo getNextQueueElement() {
		return mNextQueueElement;
	}

	void setNextQueueElement(final ConceptInfo theNext) {
		mNextQueueElement = theNext;
	}

	/**
	 * @return true if the superclass was not known before
	 */
	boolean addSuperClass(final ConceptInfo theSuper) {
		return mSuperClasses.add(theSuper);
	}

	boolean hasSuperClass(final ConceptInfo theSuper) {
		return mSuperClasses.contains(theSuper);
	}

	Set<ConceptInfo> getSuperClasses() {
		return mSuperClasses;
	}

	void addSuperClassQueue(final ConceptInfo theSuper) {
		mSuperClassQueue.add(theSuper);
	}

	boolean isSuperClassQueueEmpty() {
		return mSuperClassQueue.isEmpty();
	}

	ConceptInfo removeFromSuperClassQueue() {
		return mSuperClassQueue.remove();
	}

	Collection<ConceptInfo> getSuperClassQueue() {
		return mSuperClassQueue;
	}

	void addConjunction(final ConceptInfo theOther, final ConceptInfo theConjunction) {
		mConjunctions.put(theOther, theConjunction);
	}

	Map<ConceptInfo, ConceptInfo> getConjunctions() {
		return mConjunctions;
	}

	/**
	 * Links this concept to the successor by the property, and the successor back to this one.
	 *
	 * @return true if the link is new
	 */
	boolean addSuccessor(final NamedObjectProperty theProperty, final ConceptInfo theSuccessor) {
		if (!mSuccessors.put(theProperty, theSuccessor)) {
			return false;
		}
		theSuccessor.mPredecessors.put(theProperty, this);
		return true;
	}

	SetMultimap<NamedObjectProperty, ConceptInfo> getSuccessors() {
		return mSuccessors;
	}

	SetMultimap<NamedObjectProperty, ConceptInfo> getPredecessors() {
		return mPredecessors;
	}

	@Override
	public int hashCode() {
		return mID;
	}

	@Override
	public boolean equals(final Object theObj) {
		return this == theObj;
	}

	@Override
	public String toString() {
		return "C" + mID;
	}
}
