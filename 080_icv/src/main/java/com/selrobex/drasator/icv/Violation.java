package com.selrobex.drasator.icv;

import com.selrobex.common.base.Copyable;
import com.drasator.stark.Statement;

import java.util.Set;

/**
 * A violation is an identified issue in the data with respect to some other data, typically an ontology or set of constraints.
 * <p>
 * A violation <b>should not</b> be a subclass of {@link Throwable}.
 */
public interface Violation extends Copyable<Violation> {
    /**
     * The set of statements which are identified as being the cause of the violation.
     */
    Set<Statement> getViolatingStatements();

    /**
     * The set of statements which were expected to be present.
     */
    Set<Statement> getExpectedStatements();
}
