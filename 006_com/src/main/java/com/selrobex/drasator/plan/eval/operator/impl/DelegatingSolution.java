/*
 * Wraps another Solution and forwards each method shown to it unchanged, so a subclass can
 * override only the calls it needs. It holds no state of its own, so every write goes straight to
 * the wrapped solution. Guava's ForwardingObject uses delegate() for toString.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ForwardingObject;

public class DelegatingSolution extends ForwardingObject implements Solution {

	private final Solution mSolution;

	/**
	 * Protected, so instances come only from subclasses or this package; the argument is stored
	 * without a null check.
	 */
	protected DelegatingSolution(Solution theSolution) {
		mSolution = theSolution;
	}

	@Override
	public Solution delegate() {
		return mSolution;
	}

	@Override
	public boolean canJoin(Solution theSoln) {
		return mSolution.canJoin(theSoln);
	}

	@Override
	public void clear() {
		mSolution.clear();
	}

	@Override
	public Solution copy() {
		// Returns the delegate's copy, so the copy is no longer wrapped and loses any subclass
		// overrides.
		return mSolution.copy();
	}

	@Override
	public long get(int theIndex) {
		return mSolution.get(theIndex);
	}

	@Override
	public long getMultiplicity() {
		return mSolution.getMultiplicity();
	}

	@Override
	public Solution getNext() {
		return mSolution.getNext();
	}

	@Override
	public long getValue() {
		return mSolution.getValue();
	}

	@Override
	public boolean join(Solution theLeft, Solution theRight) {
		return mSolution.join(theLeft, theRight);
	}

	@Override
	public void set(int theIndex, long theValue) {
		mSolution.set(theIndex, theValue);
	}

	@Override
	@Deprecated
	public void set(Solution theSolution) {
		mSolution.set(theSolution);
	}

	@Override
	public void setJoin(Solution theLeft, Solution theRight) {
		mSolution.setJoin(theLeft, theRight);
	}

	@Override
	public void setMultiplicity(long theMult) {
		mSolution.setMultiplicity(theMult);
	}

	@Override
	public void setNext(Solution theSoln) {
		mSolution.setNext(theSoln);
	}

	@Override
	public void setValue(long theValue) {
		mSolution.setValue(theValue);
	}

	@Override
	public int size() {
		return mSolution.size();
	}
}
