// Stand-in for the Pellet integrity constraint library (com.clarkparsia.pellet.ic), not served by any registry: com.clarkparsia.pellet.ic.Constraint
package com.clarkparsia.pellet.ic;

import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * An axiom read as an integrity constraint under the closed world assumption, with the query whose answers are its
 * violations; the violating individual is bound to {@code ?x0}.
 */
public interface Constraint {

    Axiom getAxiom();

    /**
     * A new query each call, so that callers may restrict it (e.g. to some graphs) without changing the constraint.
     */
    SelectQuery getQuery();
}
