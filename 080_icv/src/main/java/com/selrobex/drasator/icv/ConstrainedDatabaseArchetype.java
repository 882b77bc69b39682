package com.selrobex.drasator.icv;

import com.selrobex.drasator.db.DatabaseArchetype;
import com.google.common.collect.FluentIterable;
import com.drasator.stark.Statement;

/**
 * Extends a database archetype with the notion of constraints.
 */
@Deprecated
public interface ConstrainedDatabaseArchetype extends DatabaseArchetype {
    /**
     * Turns the constraints into statements.
     */
    default Iterable<Statement> getConstraintStatements() {
        // Each constraint contributes its statements through ICV.toStatements, concatenated in the
        // iteration order of getConstraints().
        return FluentIterable.from(getConstraints())
                             .transformAndConcat(ICV::toStatements);
    }

    /**
     * Returns the constraints.
     */
    Iterable<Constraint> getConstraints();
}
