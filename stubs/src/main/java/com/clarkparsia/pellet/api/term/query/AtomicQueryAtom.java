// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.query.AtomicQueryAtom
package com.clarkparsia.pellet.api.term.query;

/**
 * A term of the Pellet API: AtomicQueryAtom.
 */
public interface AtomicQueryAtom extends QueryAtom {
}
