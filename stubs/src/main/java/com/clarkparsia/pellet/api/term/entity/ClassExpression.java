// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.ClassExpression
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: ClassExpression.
 */
public interface ClassExpression extends Entity {
}
