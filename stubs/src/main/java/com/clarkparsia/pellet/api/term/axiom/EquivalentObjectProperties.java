// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import java.util.Set;

/**
 * A term of the Pellet API: EquivalentObjectProperties.
 */
public interface EquivalentObjectProperties extends Axiom, RuleAtom, AtomicQueryAtom, TermCollection<ObjectProperty> {
    Set<ObjectProperty> getArgs();
}
