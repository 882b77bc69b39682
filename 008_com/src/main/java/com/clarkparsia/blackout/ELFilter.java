/*
 * Decides, one axiom at a time, whether an axiom fits the profile given to ProfileFilterBase,
 * answering through Boolean visit methods. Each visit method passes the classes, properties and
 * data ranges the axiom uses to private checks. The checks for classes and data ranges call
 * themselves on nested intersections and restrictions, so an axiom passes only if every part of
 * it, at any depth, passes. The filter has no fields of its own. Axiom kinds without a visit
 * method here are left to ProfileFilterBase.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;

/**
 * <p>
 * ELFilter tests whether the axiom is valid within the OWL 2 EL profile: classes are built from named classes,
 * intersections, existentials, value and self restrictions and singleton enumerations, over named properties only.
 * </p>
 */
public final class ELFilter extends ProfileFilterBase {

	public ELFilter() {
		// Ties this filter to OWLProfile.EL in the base class.
		super(OWLProfile.EL);
	}

	/**
	 * Recursive: a named class passes at once, and a compound expression passes only if each of
	 * its parts passes as well.
	 */
	private boolean isValidClass(final ClassExpression theClass) {
		if (theClass.isNamed()) {
			return true;
		}
		// Every conjunct must pass; an intersection with no arguments passes, since the loop finds
		// nothing to reject.
		if (theClass instanceof ObjectAnd) {
			for (ClassExpression arg : ((ObjectAnd) theClass).getArgs()) {
				if (!isValidClass(arg)) {
					return false;
				}
			}
			return true;
		}
		if (theClass instanceof ObjectSome) {
			// Both parts are checked. A restriction with a named filler still fails if its
			// property is not a NamedObjectProperty.
			return isValidProperty(((ObjectSome) theClass).getProperty()) && isValidClass(((ObjectSome) theClass).getQualification());
		}
		if (theClass instanceof ObjectHasValue) {
			// Only the property is checked; the individual of the value restriction needs no
			// check.
			return isValidProperty(((ObjectHasValue) theClass).getProperty());
		}
		if (theClass instanceof ObjectSelf) {
			return isValidProperty(((ObjectSelf) theClass).getProperty());
		}
		if (theClass instanceof ObjectOneOf) {
			// Only singletons pass: {a} gives true, while {a, b} and an empty enumeration give
			// false.
			return ((ObjectOneOf) theClass).getArgs().size() == 1;
		}
		if (theClass instanceof DataSome) {
			// The property must be named and the qualification must pass isValidDataRange.
			return isValidProperty(((DataSome) theClass).getProperty()) && isValidDataRange(((DataSome) theClass).getQualification());
		}
		if (theClass instanceof DataHasValue) {
			return isValidProperty(((DataHasValue) theClass).getProperty());
		}
		// Any kind of class expression not tested above is rejected.
		return false;
	}

	/**
	 * Accepts named datatypes that pass isValidDatatype, intersections whose arguments all pass,
	 * and enumerations of exactly one literal; anything else gives false.
	 */
	private boolean isValidDataRange(final Datatype theRange) {
		if (theRange instanceof NamedDatatype) {
			return isValidDatatype((NamedDatatype) theRange);
		}
		if (theRange instanceof DataAnd) {
			for (Datatype arg : ((DataAnd) theRange).getArgs()) {
				// One bad argument rejects the whole intersection, however deeply it is nested.
				if (!isValidDataRange(arg)) {
					return false;
				}
			}
			return true;
		}
		if (theRange instanceof DataOneOf) {
			return ((DataOneOf) theRange).getArgs().size() == 1;
		}
		return false;
	}

	/**
	 * The built-in datatypes without the bounded numeric and the finite ones, which OWL 2 EL leaves out.
	 */
	private boolean isValidDatatype(final NamedDatatype theDatatype) {
		// Checked first, so the top datatype passes whatever isBuiltIn answers for it.
		if (theDatatype.equals(Datatypes.TOP)) {
			return true;
		}
		// A datatype must be built in and must not be any of the listed ones. For example,
		// Datatypes.INT fails here even though it is built in.
		return Datatypes.isBuiltIn(theDatatype)
		       && !theDatatype.equals(Datatypes.DOUBLE) && !theDatatype.equals(Datatypes.FLOAT)
		       && !theDatatype.equals(Datatypes.NON_POSITIVE_INTEGER) && !theDatatype.equals(Datatypes.POSITIVE_INTEGER)
		       && !theDatatype.equals(Datatypes.NEGATIVE_INTEGER) && !theDatatype.equals(Datatypes.LONG)
		       && !theDatatype.equals(Datatypes.INT) && !theDatatype.equals(Datatypes.SHORT) && !theDatatype.equals(Datatypes.BYTE)
		       && !theDatatype.equals(Datatypes.UNSIGNED_LONG) && !theDatatype.equals(Datatypes.UNSIGNED_INT)
		       && !theDatatype.equals(Datatypes.UNSIGNED_SHORT) && !theDatatype.equals(Datatypes.UNSIGNED_BYTE)
		       && !theDatatype.equals(Datatypes.LANGUAGE) && !theDatatype.equals(Datatypes.BOOLEAN);
	}

	/**
	 * Named object properties only: OWL 2 EL has no inverses.
	 */
	private boolean isValidProperty(final ObjectProperty theProperty) {
		return theProperty instanceof NamedObjectProperty;
	}

	private boolean isValidProperty(final DataProperty theProperty) {
		// Data properties must be named as well.
		return theProperty instanceof NamedDataProperty;
	}

	@Override
	public Boolean visit(final SubClassOf axiom) {
		// Both the subclass and the superclass must pass.
		return isValidClass(axiom.getSub()) && isValidClass(axiom.getSuper());
	}

	@Override
	public Boolean visit(final EquivalentClasses axiom) {
		for (ClassExpression c : axiom.getArgs()) {
			if (!isValidClass(c)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final DisjointClasses axiom) {
		// Every argument must pass, just as for equivalent classes.
		for (ClassExpression c : axiom.getArgs()) {
			if (!isValidClass(c)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final SubObjectPropertyOf axiom) {
		return isValidProperty(axiom.getSub()) && isValidProperty(axiom.getSuper());
	}

	@Override
	public Boolean visit(final SubObjectPropertyChain axiom) {
		// Every link of the chain must be a named property, and the super property must be named
		// too.
		for (ObjectProperty p : axiom.getSub()) {
			if (!isValidProperty(p)) {
				return false;
			}
		}
		// Reached only when the whole chain has passed.
		return isValidProperty(axiom.getSuper());
	}

	@Override
	public Boolean visit(final SubDataPropertyOf axiom) {
		return isValidProperty(axiom.getSub()) && isValidProperty(axiom.getSuper());
	}

	@Override
	public Boolean visit(final EquivalentObjectProperties axiom) {
		for (ObjectProperty p : axiom.getArgs()) {
			if (!isValidProperty(p)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final EquivalentDataProperties axiom) {
		for (DataProperty p : axiom.getArgs()) {
			if (!isValidProperty(p)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final ObjectPropertyDomain axiom) {
		// The domain goes through the full recursive class check, not just a check that it is
		// named.
		return isValidProperty(axiom.getProperty()) && isValidClass(axiom.getDomain());
	}

	@Override
	public Boolean visit(final ObjectPropertyRange axiom) {
		return isValidProperty(axiom.getProperty()) && isValidClass(axiom.getRange());
	}

	@Override
	public Boolean visit(final DataPropertyDomain axiom) {
		return isValidProperty(axiom.getProperty()) && isValidClass(axiom.getDomain());
	}

	@Override
	public Boolean visit(final DataPropertyRange axiom) {
		// The range is checked as a data range, so a range that is an enumeration of two literals
		// fails.
		return isValidProperty(axiom.getProperty()) && isValidDataRange(axiom.getRange());
	}

	@Override
	public Boolean visit(final Reflexive axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final Transitive axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final DataFunctional axiom) {
		// Only the property is checked; the axiom adds no class or range to check.
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final HasKey axiom) {
		for (ObjectProperty p : axiom.getObjectProperties()) {
			if (!isValidProperty(p)) {
				return false;
			}
		}
		for (DataProperty p : axiom.getDataProperties()) {
			if (!isValidProperty(p)) {
				return false;
			}
		}
		// The key class is checked only after every object and data property of the key has
		// passed.
		return isValidClass(axiom.getKeyClass());
	}

	@Override
	public Boolean visit(final TypeAssertion axiom) {
		// Only the asserted class is checked. A type assertion with a union or complement fails
		// even if its individual is fine.
		return isValidClass(axiom.getType());
	}

	@Override
	public Boolean visit(final ObjectPropertyAssertion axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final DataPropertyAssertion axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final NegativeObjectPropertyAssertion axiom) {
		// Negative property assertions pass as long as their property is named.
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final NegativeDataPropertyAssertion axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final SameIndividual axiom) {
		// Accepted without looking at the individuals, since no class or property appears in the
		// axiom.
		return true;
	}

	@Override
	public Boolean visit(final DifferentIndividuals axiom) {
		return true;
	}
}
