// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.query.DatatypeAtom
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * A term of the Pellet API: DatatypeAtom.
 */
public interface DatatypeAtom extends QueryAtom, RuleAtom {
    Datatype getDatatype();

    LiteralValue getValue();
}
