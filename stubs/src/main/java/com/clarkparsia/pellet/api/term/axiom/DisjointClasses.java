// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.DisjointClasses
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import java.util.Set;

/**
 * A term of the Pellet API: DisjointClasses.
 */
public interface DisjointClasses extends ClassAxiom, RuleAtom, AtomicQueryAtom, TermCollection<ClassExpression> {
    Set<ClassExpression> getArgs();
}
