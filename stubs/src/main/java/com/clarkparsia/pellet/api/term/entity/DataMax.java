// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.entity.DataMax
package com.clarkparsia.pellet.api.term.entity;

/**
 * A term of the Pellet API: DataMax.
 */
public interface DataMax extends MaxCardinalityRestriction {
    @Override
    DataProperty getProperty();

    @Override
    int getCardinality();

    @Override
    Datatype getQualification();
}
