// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.PropertyAssertion
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;

/**
 * A term of the Pellet API: PropertyAssertion.
 */
public interface PropertyAssertion extends Assertion, AtomicQueryAtom {
    Individual getSubject();

    Property getProperty();

    Entity getObject();

}
