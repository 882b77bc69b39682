package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.google.common.base.Predicate;

/**
 * ProfileFilter indicates if an axiom completely falls within a profile or not.  Filters have an associated profile
 * and determine if an axiom falls within that profile
 * 
 * @see OWLProfile
 */
public interface ProfileFilter extends Predicate<Axiom> {

	/**
	 * Returns true if the input axiom falls under the profile, false otherwise
	 *
	 * @param theAxiom the axiom which is being tested
	 * @return true if the input axiom falls under the profile, false otherwise
	 */
	public boolean apply(Axiom theAxiom);

	/**
	 * Returns the OWL profile associated with this filter
	 *
	 * @return the OWL profile associated with this filter
	 */
	public OWLProfile getProfile();

}
