// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataAll
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: DataAll.
 */
public interface DataAll extends AllRestriction {
    @Override
    DataProperty getProperty();

    @Override
    Datatype getQualification();
}
