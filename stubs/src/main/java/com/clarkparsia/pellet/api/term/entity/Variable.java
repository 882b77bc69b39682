// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.Variable
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.function.Expression;

/**
 * A term of the Pellet API: Variable.
 */
public interface Variable extends NamedTerm, Expression {
}
