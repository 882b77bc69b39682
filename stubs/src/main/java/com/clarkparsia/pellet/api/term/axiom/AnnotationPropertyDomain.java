// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;

/**
 * A term of the Pellet API: AnnotationPropertyDomain.
 */
public interface AnnotationPropertyDomain extends PropertyAxiom {
    @Override
    AnnotationProperty getProperty();

    Term getDomain();
}
