// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.query.DirectTypeAssertion
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;

/**
 * A term of the Pellet API: DirectTypeAssertion.
 */
public interface DirectTypeAssertion extends AtomicQueryAtom {
    Individual getIndividual();

    ClassExpression getType();
}
