package com.selrobex.drasator.plan.filter.functions.hash;

import com.google.common.hash.Hashing;

/**
 * <p>Implementation of an {@link Function} which returns the SHA-1 hash of its input parameter.</p>
 *
 */
final class SHA1 extends HashingFunction {
	
	/**
	 * Create a new {@link Function} which computes the sha1 hash.
	 */
	protected SHA1() {
		// Registered only under the name "SHA1".
		super(Hashing.sha1(), "SHA1");
	}
}
