// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import java.util.Set;

/**
 * A term of the Pellet API: DisjointDataProperties.
 */
public interface DisjointDataProperties extends DisjointProperties, RuleAtom, AtomicQueryAtom, TermCollection<DataProperty> {
    @Override
    Set<DataProperty> getArgs();
}
