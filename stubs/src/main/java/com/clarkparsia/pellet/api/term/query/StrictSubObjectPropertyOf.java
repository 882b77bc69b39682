// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * A term of the Pellet API: StrictSubObjectPropertyOf.
 */
public interface StrictSubObjectPropertyOf extends AtomicQueryAtom {
    ObjectProperty getSub();

    ObjectProperty getSuper();
}
