package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.hash.Hashing;

/**
 * <p>Implementation of an {@link Function} which returns the SHA-256 hash of its input parameter.</p>
 *
 */
final class SHA256 extends HashingFunction {
	
	/**
	 * Create a new {@link Function} which computes the sha256 hash.
	 */
	protected SHA256() {
		// Callable either as "SHA256" or through the Leviathan sha256hash URI.
		super(Hashing.sha256(), "SHA256", LeviathanFunctions.ontology().sha256hash.stringValue());
	}
}
