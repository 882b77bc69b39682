// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.TermCollection
package com.clarkparsia.pellet.api.term;

import java.util.Collection;
import java.util.Iterator;

/**
 * A collection of terms of one kind: the arguments of a conjunction or an n-ary axiom, or the atoms of a rule body.
 */
public interface TermCollection<T extends Term> extends Iterable<T> {

    Collection<T> getArgs();

    default boolean contains(final Object theTerm) {
        return getArgs().contains(theTerm);
    }

    default int size() {
        return getArgs().size();
    }

    @Override
    default Iterator<T> iterator() {
        return getArgs().iterator();
    }
}
