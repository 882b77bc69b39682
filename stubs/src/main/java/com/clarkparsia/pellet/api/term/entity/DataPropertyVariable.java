// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataPropertyVariable
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: DataPropertyVariable.
 */
public interface DataPropertyVariable extends DataProperty, Variable, NamedEntity {
    @Override
    String getName();
}
