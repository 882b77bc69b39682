/*
 * Decides whether an axiom fits the OWL 2 QL profile: the inherited apply dispatches the axiom to
 * one of these visit methods, and any axiom kind handled neither here nor in the base class falls
 * to defaultVisit and is rejected. Class expressions are judged by their position, with separate
 * recursive checks for sub-class and super-class sides, and data ranges are checked against a
 * fixed list of allowed datatypes. Individual assertions require named individuals.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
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
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;

/**
 * QLFilter tests whether the axiom is valid within the QL profile
 */
public final class QLFilter extends ProfileFilterBase {

	public QLFilter() {
		super(OWLProfile.QL);
	}

	/**
	 * Sub-class positions accept only a named class, an object existential whose filler equals
	 * THING, or a data existential over a valid data range; for example ObjectSome(p, Thing)
	 * passes while ObjectSome(p, A) is rejected.
	 */
	private boolean isValidSubClass(ClassExpression sub) {
		if (sub.isNamed())
			return true;

		if (sub instanceof ObjectSome) {
			return ((ObjectSome) sub).getQualification().equals(Classes.THING);
		}
		else if (sub instanceof DataSome) {
			return isValidDataRange(((DataSome) sub).getQualification());
		}
		else {
			return false;
		}
	}

	/**
	 * Super-class positions are looser than sub-class positions: intersections are checked operand
	 * by operand, and an object existential may have any named filler, not only THING.
	 */
	private boolean isValidSuperClass(ClassExpression sup) {
		if (sup.isNamed())
			return true;

		if (sup instanceof ObjectAnd) {
			for (ClassExpression c : ((ObjectAnd) sup).getArgs()) {
				if (!isValidSuperClass(c))
					return false;
			}

			return true;
		}
		else if (sup instanceof ObjectNot) {
			// A complement is valid only if its argument would be a valid sub-class, so
			// ObjectNot(ObjectSome(p, Thing)) passes but ObjectNot(ObjectNot(A)) fails.
			return isValidSubClass(((ObjectNot) sup).getArg());
		}
		else if (sup instanceof ObjectSome) {
			return ((ObjectSome) sup).getQualification().isNamed();
		}
		else if (sup instanceof DataSome) {
			return isValidDataRange(((DataSome) sup).getQualification());
		}
		else {
			return false;
		}
	}

	/**
	 * Named datatypes must be on the allowed list and intersections need every operand valid; any
	 * other range form is rejected. An intersection with no operands passes.
	 */
	private boolean isValidDataRange(Datatype range) {
		if (range instanceof NamedDatatype) {
			return isValidDatatype((NamedDatatype) range);
		}
		else if (range instanceof DataAnd) {
			for (Datatype r : ((DataAnd) range).getArgs()) {
				if (!isValidDataRange(r))
					return false;
			}
			return true;
		}
		else
			return false;
	}

	/**
	 * Membership is tested by equals against each listed datatype, so a datatype absent from this
	 * list is rejected even if it is otherwise well formed.
	 */
	private boolean isValidDatatype(NamedDatatype datatype) {
		if (datatype.equals(Datatypes.LANG_STRING) ||
			datatype.equals(Datatypes.XML_LITERAL) ||
			datatype.equals(Datatypes.LITERAL) ||
			datatype.equals(Datatypes.REAL) ||
			datatype.equals(Datatypes.RATIONAL) ||
			datatype.equals(Datatypes.DECIMAL) ||
			datatype.equals(Datatypes.INTEGER) ||
			datatype.equals(Datatypes.NON_NEGATIVE_INTEGER) ||
			datatype.equals(Datatypes.STRING) ||
			datatype.equals(Datatypes.NORMALIZED_STRING) ||
			datatype.equals(Datatypes.TOKEN) ||
			datatype.equals(Datatypes.NAME) ||
			datatype.equals(Datatypes.NCNAME) ||
			datatype.equals(Datatypes.NMTOKEN) ||
			datatype.equals(Datatypes.HEX_BINARY) ||
			datatype.equals(Datatypes.BASE_64_BINARY) ||
			datatype.equals(Datatypes.ANY_URI) ||
			datatype.equals(Datatypes.DATE_TIME) ||
		    datatype.equals(Datatypes.DATE_TIME_STAMP)) {
			return true;
		}

		return false;
	}

	@Override
	public Boolean visit(final SubClassOf axiom) {
		// The sub side is checked first and the && short-circuits, so the super side is only
		// examined when the sub side passes.
		return isValidSubClass(axiom.getSub()) && isValidSuperClass(axiom.getSuper());
	}

	@Override
	public Boolean visit(final EquivalentClasses axiom) {
		// Every member must pass the stricter sub-class check; a single failing member rejects the
		// whole axiom, and an empty member list is accepted.
		for (ClassExpression c : axiom.getArgs()) {
			if (!isValidSubClass(c)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public Boolean visit(final DisjointClasses axiom) {
		for (ClassExpression c : axiom.getArgs()) {
			if (!isValidSubClass(c))
				return false;
		}

		return true;
	}

	/**
	 * Object property hierarchy, equivalence, disjointness and inverse axioms are accepted without
	 * inspecting the properties they mention.
	 */
	@Override
	public Boolean visit(final SubObjectPropertyOf axiom) {
		return true;
	}

	@Override
	public Boolean visit(final EquivalentObjectProperties axiom) {
		return true;
	}

	@Override
	public Boolean visit(final DisjointObjectProperties axiom) {
		return true;
	}

	@Override
	public Boolean visit(final InverseProperties axiom) {
		return true;
	}

	@Override
	public Boolean visit(final ObjectPropertyDomain axiom) {
		// A domain is judged as a super-class expression, so a domain like ObjectSome(q, A) is
		// allowed here even though it would fail in a sub-class position.
		return isValidSuperClass(axiom.getDomain());
	}

	@Override
	public Boolean visit(final ObjectPropertyRange axiom) {
		return isValidSuperClass(axiom.getRange());
	}

	/**
	 * Property characteristic axioms such as reflexivity and symmetry are accepted without further
	 * checks.
	 */
	@Override
	public Boolean visit(final Reflexive axiom) {
		return true;
	}

	@Override
	public Boolean visit(final Irreflexive axiom) {
		return true;
	}

	@Override
	public Boolean visit(final Symmetric axiom) {
		return true;
	}

	@Override
	public Boolean visit(final Asymmetric axiom) {
		return true;
	}

	@Override
	public Boolean visit(final SubDataPropertyOf axiom) {
		return true;
	}
	
	@Override
	public Boolean visit(final EquivalentDataProperties axiom) {
		return true;
	}
	
	@Override
	public Boolean visit(final DisjointDataProperties axiom) {
		return true;
	}

	@Override
	public Boolean visit(final DataPropertyDomain axiom) {
		return isValidSuperClass(axiom.getDomain());
	}

	@Override
	public Boolean visit(final DataPropertyRange axiom) {
		// The range is checked with the data range rules rather than the class expression rules.
		return isValidDataRange(axiom.getRange());
	}

	@Override
	public Boolean visit(final DifferentIndividuals axiom) {
		// A single anonymous individual anywhere in the argument list rejects the axiom.
		for (Individual arg : axiom.getArgs()) {
			if (arg.isAnon())
				return false;
		}

		return true;
	}

	@Override
	public Boolean visit(final ObjectPropertyAssertion axiom) {
		return axiom.getObject().isNamed() && axiom.getSubject().isNamed();
	}

	@Override
	public Boolean visit(final DataPropertyAssertion axiom) {
		// Only the subject is checked because the object of a data property assertion is a
		// literal.
		return axiom.getSubject().isNamed();
	}

	@Override
	public Boolean visit(final TypeAssertion axiom) {
		// The type must be a named class itself, which is stricter than the super-class rules
		// applied to domains.
		return axiom.getType().isNamed() &&
		       axiom.getIndividual().isNamed();
	}
}
