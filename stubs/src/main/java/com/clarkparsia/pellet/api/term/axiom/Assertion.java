// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.Assertion
package com.clarkparsia.pellet.api.term.axiom;

/**
 * A term of the Pellet API: Assertion.
 */
public interface Assertion extends Axiom {
}
