// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.OneOf
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.Term;
import java.util.Set;

/**
 * A term of the Pellet API: OneOf.
 */
public interface OneOf extends ClassExpression {
    Set<? extends Term> getArgs();

}
