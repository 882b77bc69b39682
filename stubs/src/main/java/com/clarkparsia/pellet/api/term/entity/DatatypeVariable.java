// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DatatypeVariable
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: DatatypeVariable.
 */
public interface DatatypeVariable extends Datatype, Variable {
    @Override
    String getName();
}
