// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.query.QueryOr
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.TermCollection;
import java.util.List;

/**
 * A term of the Pellet API: QueryOr.
 */
public interface QueryOr extends QueryAtom, TermCollection<QueryAtom> {
    List<QueryAtom> getArgs();
}
