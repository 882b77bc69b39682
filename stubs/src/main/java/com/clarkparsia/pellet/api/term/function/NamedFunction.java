// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.function.NamedFunction
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.NamedTerm;

/**
 * A term of the Pellet API: NamedFunction.
 */
public interface NamedFunction extends Function, NamedTerm {
    @Override
    String getName();
}
