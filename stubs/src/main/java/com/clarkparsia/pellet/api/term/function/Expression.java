// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.function.Expression
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.Term;

/**
 * A term of the Pellet API: Expression.
 */
public interface Expression extends Term {
}
