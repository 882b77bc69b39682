// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;

/**
 * A term of the Pellet API: DataInverseFunctional.
 */
public interface DataInverseFunctional extends PropertyAxiom {
    @Override
    DataProperty getProperty();
}
