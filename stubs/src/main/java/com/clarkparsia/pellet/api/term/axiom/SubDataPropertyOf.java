// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * A term of the Pellet API: SubDataPropertyOf.
 */
public interface SubDataPropertyOf extends Axiom, RuleAtom, AtomicQueryAtom {
    DataProperty getSub();

    DataProperty getSuper();
}
