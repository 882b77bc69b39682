// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;

/**
 * A term of the Pellet API: SubAnnotationPropertyOf.
 */
public interface SubAnnotationPropertyOf extends Axiom {
    AnnotationProperty getSub();

    AnnotationProperty getSuper();
}
