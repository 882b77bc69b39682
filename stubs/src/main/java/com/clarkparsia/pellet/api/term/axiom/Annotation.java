// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.Annotation
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;

/**
 * A term of the Pellet API: Annotation.
 */
public interface Annotation extends Axiom {
    AnnotationProperty getProperty();

    Term getValue();
}
