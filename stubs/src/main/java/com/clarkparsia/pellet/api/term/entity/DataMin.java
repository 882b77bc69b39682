// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataMin
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: DataMin.
 */
public interface DataMin extends MinCardinalityRestriction {
    @Override
    DataProperty getProperty();

    @Override
    int getCardinality();

    @Override
    Datatype getQualification();
}
