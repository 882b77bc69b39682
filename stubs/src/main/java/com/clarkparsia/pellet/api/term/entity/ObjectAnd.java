// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ObjectAnd
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.And;
import java.util.Set;

/**
 * A term of the Pellet API: ObjectAnd.
 */
public interface ObjectAnd extends ClassExpression, And<ClassExpression> {
    Set<ClassExpression> getArgs();
}
