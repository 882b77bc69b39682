// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import java.util.Set;

/**
 * A term of the Pellet API: DisjointObjectProperties.
 */
public interface DisjointObjectProperties extends DisjointProperties, RuleAtom, AtomicQueryAtom, TermCollection<ObjectProperty> {
    @Override
    Set<ObjectProperty> getArgs();
}
