// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * A term of the Pellet API: NegativeObjectPropertyAssertion.
 */
public interface NegativeObjectPropertyAssertion extends Assertion {
    Individual getSubject();

    ObjectProperty getProperty();

    Individual getObject();
}
