/*
 * Wraps a Solution and forwards every Solution call to it, using Guava's ForwardingObject so
 * toString also reports the wrapped solution. Reads and writes of bindings, multiplicity and the
 * next link all act on the wrapped solution, not on the wrapper.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.common.collect.ForwardingObject;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class DelegatingSolution extends ForwardingObject implements Solution {

	private final Solution mSolution;

	/**
	 * Being protected, instances come only from subclasses or this package.
	 */
	protected DelegatingSolution(Solution theSolution) {
		mSolution = theSolution;
	}

	/**
	 * ForwardingObject does not forward equals or hashCode, so two wrappers of the same solution
	 * still compare by identity.
	 */
	@Override
	public Solution delegate() {
		return mSolution;
	}

	@Override
	public void clear() {
		mSolution.clear();
	}

	@Override
	public Solution copy() {
		// The copy is the delegate's own copy and is not wrapped again.
		return mSolution.copy();
	}

	@Override
	public long get(int idx) {
		return mSolution.get(idx);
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
	public void set(int theIndex, long theMiniBinding) {
		mSolution.set(theIndex, theMiniBinding);
	}

	@Override
	public void setMultiplicity(long theMult) {
		mSolution.setMultiplicity(theMult);
	}

	/**
	 * The link is stored on the wrapped solution, so walking getNext from this wrapper leaves the
	 * wrapper behind after one step.
	 */
	@Override
	public void setNext(Solution theSoln) {
		mSolution.setNext(theSoln);
	}

	@Override
	public int size() {
		return mSolution.size();
	}

	@Override
	public boolean compatibleWith(Solution other) {
		return mSolution.compatibleWith(other);
	}

	@Override
	public boolean isEmpty() {
		return mSolution.isEmpty();
	}

	@Override
	public void forEach(Consumer<VariableCursor> theConsumer) {
		mSolution.forEach(theConsumer);
	}

	@Override
	public boolean all(Predicate<VariableCursor> thePredicate) {
		return mSolution.all(thePredicate);
	}

	@Override
	public SolutionFactory<?> getSolutionFactory() {
		return mSolution.getSolutionFactory();
	}
}
