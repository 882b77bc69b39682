// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.Entity
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.function.Expression;

/**
 * A term of the Pellet API: Entity.
 */
public interface Entity extends Expression {
}
