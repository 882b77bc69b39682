// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.SubClassOf
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * A term of the Pellet API: SubClassOf.
 */
public interface SubClassOf extends ClassAxiom, RuleAtom, AtomicQueryAtom {
    ClassExpression getSub();

    ClassExpression getSuper();
}
