/*
 * Generic contract turning an Input into an Output, failing with DecodingException.
 */
package com.selrobex.common.protocols;

public interface Decoder<Input, Output> {
    public Output decode(Input theInput) throws DecodingException;
}
