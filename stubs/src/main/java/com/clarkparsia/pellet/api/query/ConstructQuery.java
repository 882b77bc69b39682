// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.ConstructQuery
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.query.QueryAtom;
import java.util.List;

/**
 * A construct query: a body, and the atoms built for each of its answers.
 */
public interface ConstructQuery extends Query {

    /**
     * @return the atoms instantiated with each answer of the body
     */
    List<QueryAtom> getTemplate();
}
