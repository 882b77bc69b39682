// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.tableau.rbox.RBox
package com.clarkparsia.pellet.tableau.rbox;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.tableau.Box;
import java.util.Collection;

/**
 * The property axioms of a knowledge base.
 */
public interface RBox extends Box<Axiom> {

    /**
     * @return the role of the property, or null if no axiom is about it
     */
    Role getRole(Property theProperty);

    Collection<Role> getRoles();
}
