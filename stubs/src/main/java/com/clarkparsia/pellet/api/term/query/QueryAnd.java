// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.query.QueryAnd
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.And;
import java.util.List;

/**
 * A term of the Pellet API: QueryAnd.
 */
public interface QueryAnd extends QueryAtom, And<QueryAtom> {
    List<QueryAtom> getArgs();
}
