/*
 * Checks axioms against the RDFS profile as a visitor that answers true or false for each axiom.
 * Class positions in subclass, domain and range axioms must be named classes, and a data range
 * must be a named datatype. Assertions need named individuals, while sub-property axioms always
 * pass. Other axiom types are left to ProfileFilterBase.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;

public final class RDFSFilter extends ProfileFilterBase {

	public RDFSFilter() {
		super( OWLProfile.RDFS );
	}

	/**
	 * Both class helpers accept exactly the expressions that report isNamed, so anonymous class
	 * expressions fail on either side.
	 */
	private boolean isValidSubClass(ClassExpression theSub) {
		if ( theSub.isNamed() ) {
			return true;
		}
		return false;
	}

	private boolean isValidSuperClass(ClassExpression theSup) {
		if ( theSup.isNamed() ) {
			return true;
		}
		return false;
	}

	private boolean isValidDataRange(Datatype theRange) {
		// Any Datatype that is not a NamedDatatype is rejected.
		if ( theRange instanceof NamedDatatype ) {
			return true;
		}
		return false;
	}

	@Override
	public Boolean visit(SubClassOf theAxiom) {
		return isValidSubClass( theAxiom.getSub() ) && isValidSuperClass( theAxiom.getSuper() );
	}

	@Override
	public Boolean visit(SubObjectPropertyOf theAxiom) {
		return true;
	}

	@Override
	public Boolean visit(ObjectPropertyDomain theAxiom) {
		return isValidSuperClass( theAxiom.getDomain() );
	}

	@Override
	public Boolean visit(ObjectPropertyRange theAxiom) {
		return isValidSuperClass( theAxiom.getRange() );
	}

	@Override
	public Boolean visit(SubDataPropertyOf theAxiom) {
		return true;
	}

	@Override
	public Boolean visit(DataPropertyDomain theAxiom) {
		return isValidSuperClass( theAxiom.getDomain() );
	}

	@Override
	public Boolean visit(DataPropertyRange theAxiom) {
		return isValidDataRange( theAxiom.getRange() );
	}

	@Override
	public Boolean visit(ObjectPropertyAssertion theAxiom) {
		// An anonymous individual in either position fails. For data assertions only the subject
		// is checked, because the object is a literal.
		return theAxiom.getObject().isNamed() && theAxiom.getSubject().isNamed();
	}

	@Override
	public Boolean visit(DataPropertyAssertion theAxiom) {
		return theAxiom.getSubject().isNamed();
	}

	@Override
	public Boolean visit(TypeAssertion theAxiom) {
		return theAxiom.getType().isNamed() && theAxiom.getIndividual().isNamed();
	}
}
