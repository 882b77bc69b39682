/*
 * Pairs a completion concept with the named class it stands for, which ELHierarchyBuilder reads
 * back.
 */
package com.clarkparsia.pellet.classifier.el;

import com.clarkparsia.pellet.api.term.entity.NamedClass;

/**
 * The concept of a named class.
 */
final class Named extends ConceptInfo {
	private final NamedClass mClass;

	Named(final int theID, final NamedClass theClass) {
		super(theID);
		mClass = theClass;
	}

	NamedClass getNamedClass() {
		return mClass;
	}

	@Override
	public String toString() {
		return mClass.toString();
	}
}
