// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.ResultSet
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.entity.Variable;
import java.util.List;

/**
 * The answers of a select query, in order.
 */
public interface ResultSet extends Iterable<Binding> {

    /**
     * @return the variables of the answers
     */
    List<Variable> getVariables();

    int size();

    boolean isEmpty();
}
