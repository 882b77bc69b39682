// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * A term of the Pellet API: ObjectPropertyRange.
 */
public interface ObjectPropertyRange extends PropertyRange, RuleAtom, AtomicQueryAtom {
    @Override
    ObjectProperty getProperty();

    @Override
    ClassExpression getRange();
}
