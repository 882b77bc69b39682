// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.Declaration
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.NamedEntity;

/**
 * A term of the Pellet API: Declaration.
 */
public interface Declaration extends Axiom, com.clarkparsia.pellet.api.term.query.AtomicQueryAtom {
    NamedEntity getEntity();
}
