// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * A term of the Pellet API: DataPropertyAssertion.
 */
public interface DataPropertyAssertion extends PropertyAssertion, RuleAtom, AtomicQueryAtom {
    @Override
    Individual getSubject();

    @Override
    DataProperty getProperty();

    @Override
    LiteralValue getObject();
}
