// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataHasValue
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: DataHasValue.
 */
public interface DataHasValue extends HasValue {
    @Override
    DataProperty getProperty();

    @Override
    Literal getValue();
}
