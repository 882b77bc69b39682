// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.Functional
package com.clarkparsia.pellet.api.term.axiom;

/**
 * A term of the Pellet API: Functional.
 */
public interface Functional extends PropertyAxiom {
}
