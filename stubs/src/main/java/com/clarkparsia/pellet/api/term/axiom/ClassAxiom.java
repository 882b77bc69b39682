// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.ClassAxiom
package com.clarkparsia.pellet.api.term.axiom;

/**
 * A term of the Pellet API: ClassAxiom.
 */
public interface ClassAxiom extends Axiom {
}
