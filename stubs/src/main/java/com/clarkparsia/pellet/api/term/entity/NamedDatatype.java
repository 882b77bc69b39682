// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.NamedDatatype
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: NamedDatatype.
 */
public interface NamedDatatype extends Datatype, NamedEntity {
    @Override
    String getName();
}
