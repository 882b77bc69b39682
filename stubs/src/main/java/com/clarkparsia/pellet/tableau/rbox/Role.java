// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.tableau.rbox.Role
package com.clarkparsia.pellet.tableau.rbox;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Property;
import java.util.Set;

/**
 * What the property axioms of a knowledge base say about one property.
 */
public interface Role {

    /**
     * @return the property
     */
    Property getName();

    /**
     * @return true for a data property
     */
    boolean isDatatypeRole();

    boolean isFunctional();

    boolean isInverseFunctional();

    boolean isTransitive();

    boolean isSymmetric();

    /**
     * @return the domains told for the property
     */
    Set<ClassExpression> getDomains();

    /**
     * @return the ranges told for the property: classes for object properties, data ranges for data properties
     */
    Set<Term> getRanges();

    /**
     * @return the roles of the properties this property is a subproperty of, directly
     */
    Set<Role> getSuperRoles();
}
