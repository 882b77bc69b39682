/*
 * Decides axiom by axiom whether an axiom fits the profile; each visit method answers with a
 * Boolean built from checks on the axiom's class expressions, properties and data ranges. The
 * checks split class expressions by position: isValidSubClass covers expressions on the left of a
 * subclass axiom, and isValidSuperClass covers those on the right. The two call each other where a
 * construct changes position. A complement on the right has its argument checked as a left-side
 * expression, and the filler of a maximum cardinality is checked the same way. The check methods
 * are protected, so a subclass built with the protected constructor and another profile can reuse
 * or override them.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;

/**
 * <p>
 * RLFilter tests whether the axiom is valid within the OWL 2 RL profile: subclass expressions are those whose
 * instances rules can derive from the data, superclass expressions those whose consequences rules can state.
 * </p>
 */
public class RLFilter extends ProfileFilterBase {

	/**
	 * The public constructor always passes OWLProfile.RL to the base class.
	 */
	public RLFilter() {
		this(OWLProfile.RL);
	}

	/**
	 * Lets a subclass choose another profile while inheriting these checks.
	 */
	protected RLFilter(final OWLProfile theProfile) {
		super(theProfile);
	}

	/**
	 * Named classes other than owl:Thing, intersections and unions of subclass expressions, enumerations,
	 * existentials on a subclass expression or owl:Thing, and value restrictions.
	 */
	protected boolean isValidSubClass(final ClassExpression sub) {
		// A named class passes except owl:Thing, so SubClassOf(Thing, A) fails here even though
		// SubClassOf(A, B) with named A and B passes.
		if (sub.isNamed()) {
			return !sub.equals(Classes.THING);
		}
		// Every conjunct must itself be a valid subclass expression; with no arguments the loop
		// does not run and the result is true.
		if (sub instanceof ObjectAnd) {
			for (ClassExpression arg : ((ObjectAnd) sub).getArgs()) {
				if (!isValidSubClass(arg)) {
					return false;
				}
			}
			return true;
		}
		// Unions are accepted only on this side; isValidSuperClass has no case for ObjectOr and
		// falls through to false.
		if (sub instanceof ObjectOr) {
			for (ClassExpression arg : ((ObjectOr) sub).getArgs()) {
				if (!isValidSubClass(arg)) {
					return false;
				}
			}
			return true;
		}
		// Any enumeration is accepted without inspecting its individuals.
		if (sub instanceof ObjectOneOf) {
			return true;
		}
		// owl:Thing is tested separately because isValidSubClass rejects it as a named class. So
		// ObjectSome(p, Thing) passes, while ObjectSome(p, ObjectAll(q, A)) fails because a
		// universal is not a subclass form.
		if (sub instanceof ObjectSome) {
			final ClassExpression aFiller = ((ObjectSome) sub).getQualification();
			return isValidProperty(((ObjectSome) sub).getProperty()) && (aFiller.equals(Classes.THING) || isValidSubClass(aFiller));
		}
		// Only the property is checked; the value itself is not inspected.
		if (sub instanceof ObjectHasValue) {
			return isValidProperty(((ObjectHasValue) sub).getProperty());
		}
		if (sub instanceof DataSome) {
			return isValidProperty(((DataSome) sub).getProperty()) && isValidDataRange(((DataSome) sub).getQualification());
		}
		if (sub instanceof DataHasValue) {
			return isValidProperty(((DataHasValue) sub).getProperty());
		}
		// Every other expression fails in subclass position, including universals, complements and
		// cardinality restrictions.
		return false;
	}

	/**
	 * Named classes other than owl:Thing, intersections of superclass expressions, complements of subclass
	 * expressions, universals on superclass expressions, value restrictions and maximum cardinalities of 0 or 1.
	 */
	protected boolean isValidSuperClass(final ClassExpression sup) {
		// As on the subclass side, owl:Thing is rejected.
		if (sup.isNamed()) {
			return !sup.equals(Classes.THING);
		}
		if (sup instanceof ObjectAnd) {
			for (ClassExpression arg : ((ObjectAnd) sup).getArgs()) {
				if (!isValidSuperClass(arg)) {
					return false;
				}
			}
			return true;
		}
		// The complement switches position: ObjectNot(ObjectSome(p, A)) passes because the
		// existential is a valid subclass expression, while ObjectNot(ObjectAll(p, A)) fails.
		if (sup instanceof ObjectNot) {
			return isValidSubClass(((ObjectNot) sup).getArg());
		}
		// The universal's filler stays in superclass position, so nested universals are checked
		// recursively.
		if (sup instanceof ObjectAll) {
			return isValidProperty(((ObjectAll) sup).getProperty()) && isValidSuperClass(((ObjectAll) sup).getQualification());
		}
		if (sup instanceof ObjectHasValue) {
			return isValidProperty(((ObjectHasValue) sup).getProperty());
		}
		if (sup instanceof ObjectMax) {
			final ObjectMax aMax = (ObjectMax) sup;
			final ClassExpression aFiller = aMax.getQualification();
			// Only cardinalities 0 and 1 pass, so ObjectMax(2, p, A) fails. The filler is checked
			// like an existential's filler, with owl:Thing or a subclass expression allowed.
			return (aMax.getCardinality() == 0 || aMax.getCardinality() == 1) && isValidProperty(aMax.getProperty())
			       && (aFiller.equals(Classes.THING) || isValidSubClass(aFiller));
		}
		if (sup instanceof DataAll) {
			return isValidProperty(((DataAll) sup).getProperty()) && isValidDataRange(((DataAll) sup).getQualification());
		}
		if (sup instanceof DataHasValue) {
			return isValidProperty(((DataHasValue) sup).getProperty());
		}
		// Same cardinality limit as the object case, but the filler is checked as a data range,
		// with no owl:Thing exception.
		if (sup instanceof DataMax) {
			final DataMax aMax = (DataMax) sup;
			return (aMax.getCardinality() == 0 || aMax.getCardinality() == 1) && isValidProperty(aMax.getProperty())
			       && isValidDataRange(aMax.getQualification());
		}
		// Unions, existentials and enumerations fall through to false in superclass position.
		return false;
	}

	/**
	 * Classes that are valid both as subclass and superclass expressions.
	 */
	protected boolean isValidEquivalentClass(final ClassExpression theClass) {
		// An expression used in an equivalence appears on both sides, so it must pass both tests;
		// a union, for example, fails the superclass test.
		return isValidSubClass(theClass) && isValidSuperClass(theClass);
	}

	/**
	 * Datatypes of the profile and their intersections.
	 */
	protected boolean isValidDataRange(final Datatype range) {
		// A named datatype goes to isValidDatatype; any other Datatype form except an intersection
		// yields false.
		if (range instanceof NamedDatatype) {
			return isValidDatatype((NamedDatatype) range);
		}
		if (range instanceof DataAnd) {
			for (Datatype r : ((DataAnd) range).getArgs()) {
				// Every conjunct must be valid; an intersection with no arguments yields true.
				if (!isValidDataRange(r)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The built-in datatypes, without owl:real and owl:rational, which OWL 2 RL leaves out.
	 */
	protected boolean isValidDatatype(final NamedDatatype datatype) {
		// The built-in test runs first, and then REAL and RATIONAL are excluded even when they
		// count as built-in.
		return (Datatypes.isBuiltIn(datatype) || datatype.equals(Datatypes.TOP))
		       && !datatype.equals(Datatypes.REAL) && !datatype.equals(Datatypes.RATIONAL);
	}

	/**
	 * Named object properties and their inverses.
	 */
	protected boolean isValidProperty(final ObjectProperty property) {
		// Java picks between the two isValidProperty overloads by the argument's static type, so
		// object and data properties never meet the wrong check.
		return property instanceof NamedObjectProperty || property instanceof InverseObjectProperty;
	}

	/**
	 * Named data properties.
	 */
	protected boolean isValidProperty(final DataProperty property) {
		return property instanceof NamedDataProperty;
	}

	@Override
	public Boolean visit(final SubClassOf axiom) {
		// The sides are checked with different rules, so swapping sub and super can change the
		// answer.
		return isValidSubClass(axiom.getSub()) && isValidSuperClass(axiom.getSuper());
	}

	@Override
	public Boolean visit(final EquivalentClasses axiom) {
		// Each member must pass both the subclass and the superclass test.
		for (ClassExpression c : axiom.getArgs()) {
			if (!isValidEquivalentClass(c)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final DisjointClasses axiom) {
		// Disjointness members are checked only as subclass expressions.
		for (ClassExpression c : axiom.getArgs()) {
			if (!isValidSubClass(c)) {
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
		// Every link of the chain must be a named property or an inverse; an empty chain reduces
		// the test to the super property.
		for (ObjectProperty p : axiom.getSub()) {
			if (!isValidProperty(p)) {
				return false;
			}
		}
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
	public Boolean visit(final DisjointObjectProperties axiom) {
		for (ObjectProperty p : axiom.getArgs()) {
			if (!isValidProperty(p)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final DisjointDataProperties axiom) {
		for (DataProperty p : axiom.getArgs()) {
			if (!isValidProperty(p)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final InverseProperties axiom) {
		// Both sides are object properties, so the ObjectProperty overload handles each.
		return isValidProperty(axiom.getProperty()) && isValidProperty(axiom.getInverseProperty());
	}

	@Override
	public Boolean visit(final ObjectPropertyDomain axiom) {
		// The domain is checked as a superclass expression because it states something about the
		// property's subject.
		return isValidProperty(axiom.getProperty()) && isValidSuperClass(axiom.getDomain());
	}

	@Override
	public Boolean visit(final ObjectPropertyRange axiom) {
		// The range is likewise checked in superclass position.
		return isValidProperty(axiom.getProperty()) && isValidSuperClass(axiom.getRange());
	}

	@Override
	public Boolean visit(final DataPropertyDomain axiom) {
		return isValidProperty(axiom.getProperty()) && isValidSuperClass(axiom.getDomain());
	}

	@Override
	public Boolean visit(final DataPropertyRange axiom) {
		// The data range goes through isValidDataRange, so owl:real or a non-built-in named
		// datatype makes the axiom fail.
		return isValidProperty(axiom.getProperty()) && isValidDataRange(axiom.getRange());
	}

	@Override
	public Boolean visit(final ObjectFunctional axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final ObjectInverseFunctional axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final DataFunctional axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final Irreflexive axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final Symmetric axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final Asymmetric axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final Transitive axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final HasKey axiom) {
		// All object and data properties are checked first, so any invalid property fails the
		// axiom before the key class is examined.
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
		// The key class is checked in subclass position.
		return isValidSubClass(axiom.getKeyClass());
	}

	@Override
	public Boolean visit(final TypeAssertion axiom) {
		// The asserted type is checked as a superclass expression, so an assertion of a union type
		// fails.
		return isValidSuperClass(axiom.getType());
	}

	@Override
	public Boolean visit(final ObjectPropertyAssertion axiom) {
		// Property assertions are checked only on their property; the individuals are not
		// examined.
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final DataPropertyAssertion axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final NegativeObjectPropertyAssertion axiom) {
		// Negative assertions follow the same property-only rule as positive ones.
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final NegativeDataPropertyAssertion axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final SameIndividual axiom) {
		// Equality and inequality of individuals are always accepted, with nothing to check.
		return true;
	}

	@Override
	public Boolean visit(final DifferentIndividuals axiom) {
		return true;
	}
}
