// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.rule.RuleAtom
package com.clarkparsia.pellet.api.term.rule;

import com.clarkparsia.pellet.api.term.Term;

/**
 * A term of the Pellet API: RuleAtom.
 */
public interface RuleAtom extends Term {
}
