package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.hash.Hashing;

/**
 * <p>Implementation of an {@link Function} which returns the MD5 hash of its input parameter.</p>
 *
 */
final class MD5 extends HashingFunction {
	
	/**
	 * Create a new {@link Function} which computes the md5 hash.
	 */
	protected MD5() {
		// Callable either as "MD5" or through the Leviathan md5hash URI.
		super(Hashing.md5(), "MD5", LeviathanFunctions.ontology().md5hash.stringValue());
	}
}
