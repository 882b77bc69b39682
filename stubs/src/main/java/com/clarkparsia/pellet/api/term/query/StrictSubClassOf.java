// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.query.StrictSubClassOf
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;

/**
 * A term of the Pellet API: StrictSubClassOf.
 */
public interface StrictSubClassOf extends AtomicQueryAtom {
    ClassExpression getSub();

    ClassExpression getSuper();
}
