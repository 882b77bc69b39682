package com.selrobex.drasator.dht;

import java.nio.ByteBuffer;

/**
 * Provides a function which computes a hash value for the subsequence
 * of bytes indicated. 
 * 
 *
 */
public interface HashFunction {

	/**
	 * Hashes length bytes starting at offset; both overloads should agree for equal bytes.
	 */
	int hash(final ByteBuffer b, int offset, int length);
    
	int hash(final byte[] b, int offset, int length);
}
