package com.selrobex.drasator.plan.filter.functions.hash;

import com.google.common.hash.Hashing;

/**
 * <p>Implementation of an {@link Function} which returns the SHA-512 hash of its input parameter.</p>
 *
 */
final class SHA512 extends HashingFunction {
	
	/**
	 * Create a new {@link Function} which computes the sha512 hash.
	 */
	protected SHA512() {
		// Registered only under the name "SHA512".
		super(Hashing.sha512(), "SHA512");
	}
}
