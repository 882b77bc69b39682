/*
 * Carries the property and the qualification concept of an existential restriction, so the
 * completion can follow and link it like any other concept.
 */
package com.clarkparsia.pellet.classifier.el;

import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;

/**
 * The concept of an existential restriction (some property.qualification) on the super class side.
 */
final class Existential extends ConceptInfo {
	private final NamedObjectProperty mProperty;

	private final ConceptInfo mQualification;

	Existential(final int theID, final NamedObjectProperty theProperty, final ConceptInfo theQualification) {
		super(theID);
		mProperty = theProperty;
		mQualification = theQualification;
	}

	NamedObjectProperty getProperty() {
		return mProperty;
	}

	ConceptInfo getQualification() {
		return mQualification;
	}

	@Override
	public String toString() {
		// Nests the qualification's own text: C3 for a plain concept, the class name for a named
		// one.
		return "some(" + mProperty + "," + mQualification + ")";
	}
}
