// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.tableau.abox.ABox
package com.clarkparsia.pellet.tableau.abox;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.tableau.Box;

/**
 * The assertions about individuals of a knowledge base.
 */
public interface ABox extends Box<Axiom> {

    /**
     * @return true if the assertions are consistent with the schema
     */
    boolean isConsistent();
}
