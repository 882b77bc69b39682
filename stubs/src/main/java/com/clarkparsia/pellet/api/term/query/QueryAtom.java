// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.query.QueryAtom
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.Term;

/**
 * A term of the Pellet API: QueryAtom.
 */
public interface QueryAtom extends Term {
}
