// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectOneOf
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.TermCollection;
import java.util.Set;

/**
 * A term of the Pellet API: ObjectOneOf.
 */
public interface ObjectOneOf extends ClassExpression, OneOf<Individual>, TermCollection<Individual> {
    Set<Individual> getArgs();
}
