// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.tableau.tbox.TBox
package com.clarkparsia.pellet.tableau.tbox;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.tableau.Box;

/**
 * The class axioms of a knowledge base.
 */
public interface TBox extends Box<Axiom> {
}
