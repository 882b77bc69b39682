package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProfileFilterBase is an base class of basic implementation required for all profile filters. All other profile filter are
 * based on this one.  This provides visit methods which return true for declaration, annotation statements and the
 * apply method provides a default mechanism for applying the appropriate clause visitor on an input axiom.
 *
 */
public class ProfileFilterBase extends BaseTermVisitor<Boolean> implements ProfileFilter {
	
	protected static final Logger LOGGER = LoggerFactory.getLogger(ProfileFilterBase.class);

	private final OWLProfile mProfile;

	private final String mProfileName;
	
	public ProfileFilterBase(final OWLProfile theProfile) {
		mProfile = theProfile;
		// Name used only in the warning log: ALL shows as "SL", RDFS as "RDFS", and any other
		// profile as " OWL 2 " followed by the profile.
		mProfileName = theProfile == OWLProfile.ALL ? "SL" :
		               theProfile == OWLProfile.RDFS ? "RDFS" :
		               " OWL 2 " + theProfile;
	}
	
	public boolean apply(final Axiom theAxiom) {
		// The visitor's result alone decides; a rejected axiom is logged at warn level and still
		// returned as false.
		boolean isValid = theAxiom.accept(this);
		
		if (!isValid) {
			LOGGER.warn("Not a valid {} axiom: {} ", mProfileName, theAxiom);
		}

		return isValid;
	}


	public OWLProfile getProfile() {
		return mProfile;
	}

	@Override
	public Boolean defaultVisit(final com.clarkparsia.pellet.api.term.Term theTerm) {
		// Any axiom type without an override is rejected, so a subclass must override each axiom
		// type its profile allows.
		return false;
	}

	@Override
	public Boolean visit(final Declaration axiom) {
		// Declarations, annotation axioms and datatype definitions are accepted by every profile
		// that does not override them.
		return true;
	}

	@Override
	public Boolean visit(final SubAnnotationPropertyOf axiom) {
		return true;
	}

	@Override
	public Boolean visit(final EntityAnnotation axiom) {
		return true;
	}

	@Override
	public Boolean visit(final DatatypeDefinition axiom) {
		return true;
	}

}
