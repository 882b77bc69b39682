// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataSome
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: DataSome.
 */
public interface DataSome extends SomeRestriction {
    @Override
    DataProperty getProperty();

    @Override
    Datatype getQualification();
}
