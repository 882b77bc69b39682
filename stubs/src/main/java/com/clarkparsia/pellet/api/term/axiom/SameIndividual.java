// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.SameIndividual
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import java.util.Set;

/**
 * A term of the Pellet API: SameIndividual.
 */
public interface SameIndividual extends Assertion, RuleAtom, AtomicQueryAtom, TermCollection<Individual> {
    Set<Individual> getArgs();
}
