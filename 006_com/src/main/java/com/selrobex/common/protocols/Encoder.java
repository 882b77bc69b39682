/*
 * Generic contract turning an Input into an Output, failing with EncodingException.
 */
package com.selrobex.common.protocols;

public interface Encoder<Input, Output> {
	public Output encode(Input theInput) throws EncodingException;
}
