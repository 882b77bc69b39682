// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.PropertyRange
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Term;

/**
 * A term of the Pellet API: PropertyRange.
 */
public interface PropertyRange extends PropertyAxiom {
    Term getRange();

}
