// Stand-in for the Pellet integrity constraint library (com.clarkparsia.pellet.ic), not served by any registry: com.clarkparsia.pellet.ic.ICTranslator
package com.clarkparsia.pellet.ic;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * Translates axioms into integrity constraints.
 */
public interface ICTranslator {

    /**
     * @return the constraint of the axiom, or null if the axiom cannot be expressed as a constraint
     */
    Constraint translate(Axiom theAxiom);
}
