package com.clarkparsia.blackout;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;

import java.util.Set;

/**
 * <p>
 * Abstraction for rewriting ICQ clauses
 * </p>
 * <p>
 * Instances of this class must be thread-safe.
 * This can be achieved by implementing this class in a stateless manner, for instance
 * </p>
 *
 */
public interface ClauseRewriter {

	/**
	 *
	 * Rewrite the given set of clause
	 * @param theClauses clauses to rewrite
	 * @param theOptions options for the current pipeline
	 * @param theCancelCheck allow interruption
	 * @return the rewritten set of clauses
	 * @throws IllegalRewritingException if the pipeline cannot handle the input
	 */
	Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) throws IllegalRewritingException;
}
