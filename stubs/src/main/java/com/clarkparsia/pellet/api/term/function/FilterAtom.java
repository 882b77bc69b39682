// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.function.FilterAtom
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * A term of the Pellet API: FilterAtom.
 */
public interface FilterAtom extends QueryAtom, RuleAtom {
    Expression getValue();
}
