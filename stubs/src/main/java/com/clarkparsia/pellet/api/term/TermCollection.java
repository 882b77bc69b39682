// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.TermCollection
package com.clarkparsia.pellet.api.term;

import java.util.Collection;

/**
 * A term made of a collection of terms of one kind, e.g. a conjunction or an n-ary axiom.
 */
public interface TermCollection<T extends Term> extends Term {

    Collection<T> getArgs();
}
