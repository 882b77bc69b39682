// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.rule.Rule
package com.clarkparsia.pellet.api.term.rule;

import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * A term of the Pellet API: Rule.
 */
public interface Rule extends Axiom {
    TermCollection<RuleAtom> getBody();

    TermCollection<RuleAtom> getHead();
}
