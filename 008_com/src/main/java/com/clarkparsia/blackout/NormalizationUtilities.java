/*
 * Sorts DL class expressions into the shapes that normalization treats differently, and hands out
 * fresh auxiliary named classes. The only state is the auxiliary counter, shared by one instance's
 * calls to getNewAuxiliaryAtomicClass and reset. Each predicate is a stateless type check, and
 * "atomic" always means that isNamed holds for the filler or argument.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;

/**
 * <p>
 * Description: Various utilities for performing normalization of DL concepts
 * </p>
 */
final class NormalizationUtilities {
	/**
	 * Index for auxiliary classes
	 */
	private int mAuxiliaryClassesIndex = 0;

	/**
	 * Reset the normalization utilities
	 */
	void reset() {
		// After this, the next auxiliary class is named AUX0 again, so names issued before the
		// reset can be issued a second time.
		mAuxiliaryClassesIndex = 0;
	}
	
	/**
	 * Get a new atomic class that has not been used since the last reset.
	 *
	 * @return the new class
	 */
	protected NamedClass getNewAuxiliaryAtomicClass() {
		// The index is read and then incremented, so the first call after a reset yields the URI
		// ending in #AUX0 and the second the one ending in #AUX1.
		return com.clarkparsia.pellet.api.term.TermFactory.namedClass("http://blackout.clarkparsia.com#AUX" + (mAuxiliaryClassesIndex++));
	}

	/**
	 * True only for an ObjectSome whose qualification is not a named class; any other expression
	 * gives false.
	 */
	protected boolean isObjectSomeWithComplexFiller(final ClassExpression theClass) {
		if (theClass instanceof ObjectSome) {
			final ObjectSome anObjectSome = (ObjectSome) theClass;

			if (!anObjectSome.getQualification().isNamed()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * For an ObjectSome, this is the opposite of isObjectSomeWithComplexFiller; for every other
	 * expression both give false.
	 */
	protected boolean isObjectSomeWithAtomicFiller(final ClassExpression theClass) {
		if (theClass instanceof ObjectSome) {
			final ObjectSome anObjectSome = (ObjectSome) theClass;

			if (anObjectSome.getQualification().isNamed()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The ObjectAll analogue of isObjectSomeWithComplexFiller.
	 */
	protected boolean isObjectAllWithComplexFiller(final ClassExpression theClass) {
		if (theClass instanceof ObjectAll) {
			final ObjectAll anObjectAll = (ObjectAll) theClass;

			if (!anObjectAll.getQualification().isNamed()) {
				return true;
			}
		}

		return false;
	}

	protected boolean isObjectAllWithAtomicFiller(final ClassExpression theClass) {
		if (theClass instanceof ObjectAll) {
			final ObjectAll anObjectAll = (ObjectAll) theClass;

			if (anObjectAll.getQualification().isNamed()) {
				return true;
			}
		}

		return false;
	}


	/**
	 * An ObjectAnd counts only if every argument is named, so an empty argument list also gives
	 * true, while A and (B or C) gives false.
	 */
	protected boolean isAtomicConjunction(final ClassExpression theClass) {
		if (theClass.isNamed()) {
			return true;
		}
		else if (theClass instanceof ObjectAnd) {
			final ObjectAnd aConjunction = (ObjectAnd) theClass;
			for (final ClassExpression object : aConjunction.getArgs()) {
				if (!object.isNamed()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A DataHasValue is grouped with DataSome here.
	 */
	protected boolean isDataSome(final ClassExpression theClass) {
		return theClass instanceof DataSome || theClass instanceof DataHasValue;
	}

	/**
	 * An ObjectHasValue is grouped with ObjectOneOf here.
	 */
	protected boolean isObjectOneOf(final ClassExpression theClass) {
		return theClass instanceof ObjectOneOf || theClass instanceof ObjectHasValue;
	}

	/**
	 * Only the negation of a named class counts, so not(not A) gives false.
	 */
	protected boolean isAtomicNegation(final ClassExpression theClass) {
		if (theClass instanceof ObjectNot) {
			final ObjectNot aNot = (ObjectNot) theClass;
			return aNot.getArg().isNamed();
		}
		return false;
	}

	protected boolean isMaxCardinality(final ClassExpression theClass) {
		return theClass instanceof ObjectMax || theClass instanceof DataMax;
	}

}
