// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.EntityAnnotation
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;

/**
 * A term of the Pellet API: EntityAnnotation.
 */
public interface EntityAnnotation extends Axiom, AtomicQueryAtom {
    Entity getSubject();

    AnnotationProperty getProperty();

    Entity getObject();
}
