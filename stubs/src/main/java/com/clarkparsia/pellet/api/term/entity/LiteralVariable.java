// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.LiteralVariable
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: LiteralVariable.
 */
public interface LiteralVariable extends LiteralValue, Variable {
    @Override
    String getName();
}
