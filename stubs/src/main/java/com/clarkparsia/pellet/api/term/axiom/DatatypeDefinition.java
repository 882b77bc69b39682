// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;

/**
 * A term of the Pellet API: DatatypeDefinition.
 */
public interface DatatypeDefinition extends Axiom {
    NamedDatatype getDatatype();

    Datatype getDefinition();
}
