// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.DataPropertyRange
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * A term of the Pellet API: DataPropertyRange.
 */
public interface DataPropertyRange extends PropertyRange, RuleAtom, AtomicQueryAtom {
    @Override
    DataProperty getProperty();

    @Override
    Datatype getRange();
}
