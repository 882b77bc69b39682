// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.Binding
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.google.common.base.Function;
import java.util.Set;

/**
 * An answer of a query: the entities the variables of the query are bound to.
 */
public interface Binding extends Function<Variable, Entity>, Iterable<Variable> {

    /**
     * @return the entity the variable is bound to, null if it is not bound
     */
    Entity getValue(Variable theVariable);

    /**
     * Same as {@link #getValue(Variable)}.
     */
    @Override
    Entity apply(Variable theVariable);

    boolean contains(Variable theVariable);

    Set<Variable> variables();

    int size();
}
