// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.SelectQuery
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.List;

/**
 * A select query: the variables whose bindings are answers, and a body.
 */
public interface SelectQuery extends Query {

    /**
     * @return the variables selected, in order
     */
    List<Variable> getSelectVariables();

    boolean isDistinct();
}
