// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.function.BindAtom
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * A term of the Pellet API: BindAtom.
 */
public interface BindAtom extends QueryAtom, RuleAtom {
    Variable getVar();

    Expression getValue();
}
