// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.query.DirectSubDataPropertyOf
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.entity.DataProperty;

/**
 * A term of the Pellet API: DirectSubDataPropertyOf.
 */
public interface DirectSubDataPropertyOf extends AtomicQueryAtom {
    DataProperty getSub();

    DataProperty getSuper();
}
