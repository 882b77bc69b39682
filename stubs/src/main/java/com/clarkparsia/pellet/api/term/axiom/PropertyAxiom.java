// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.PropertyAxiom
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Property;

/**
 * A term of the Pellet API: PropertyAxiom.
 */
public interface PropertyAxiom extends Axiom, com.clarkparsia.pellet.api.term.query.AtomicQueryAtom {
    Property getProperty();

}
