package com.clarkparsia.blackout;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;

import java.util.Set;

/**
 * A ClauseRewriter is an extension point for modules providing rewriting capabilities at the level of clauses, i.e.,
 * having a set of {@link Clause}s as input to the rewriting operation and returning a set of {@link Clause}s
 * as output.
 */
public interface ClauseRewriter {
    /**
     * Rewrite a set of clauses.
     *
     * @param theClauses the clauses, as input to the rewriting operation
     * @param theOptions the rewriting options
     * @param theCancellationPoint a strategy for cancellation
     * @return the set of clauses resulting from the rewriting
     */
    Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancellationPoint theCancellationPoint) throws IllegalRewritingException;
}
