package com.clarkparsia.pellet.classifier.el;

/**
 * The concept of a conjunction on the super class side; its conjuncts are its queued superclasses.
 */
final class Conjunction extends ConceptInfo {
	Conjunction(final int theID) {
		super(theID);
	}

	@Override
	public String toString() {
		return "and" + getSuperClassQueue();
	}
}
