// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;

/**
 * A term of the Pellet API: NegativeDataPropertyAssertion.
 */
public interface NegativeDataPropertyAssertion extends Assertion {
    Individual getSubject();

    DataProperty getProperty();

    LiteralValue getObject();
}
