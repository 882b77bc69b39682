// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.axiom.DisjointUnion
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import java.util.Set;

/**
 * A term of the Pellet API: DisjointUnion.
 */
public interface DisjointUnion extends ClassAxiom, TermCollection<ClassExpression> {
    NamedClass getUnionClass();

    Set<ClassExpression> getArgs();

    /**
     * @return the classes whose union the union class is, i.e. its arguments
     */
    default Set<ClassExpression> getDefinition() {
        return getArgs();
    }
}
