/*
 * Extends a database archetype so it also exposes its constraints.
 */
package com.selrobex.drasator.icv;

import com.selrobex.drasator.DatabaseArchetype;

public interface ConstrainedDatabaseArchetype extends DatabaseArchetype {

    /**
     * Declares no checked exception, unlike the constraint database getter.
     */
    public Iterable<Constraint> getConstraints();
}
