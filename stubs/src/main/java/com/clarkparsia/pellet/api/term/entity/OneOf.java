// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.OneOf
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermCollection;

import java.util.Set;

/**
 * An enumeration of individuals or literals.
 */
public interface OneOf<T extends Term> extends Entity, TermCollection<T> {

    @Override
    Set<T> getArgs();
}
