/*
 * Murmur3 variant of OpenHftHashFunction, registered as MURMUR3. It only supplies the underlying
 * 64-bit hash, and the base class encodes the result.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import net.openhft.hashing.LongHashFunction;

public class Murmur3HashFunction extends OpenHftHashFunction {

    public Murmur3HashFunction() {
        super("MURMUR3");
    }

    protected Murmur3HashFunction(final Murmur3HashFunction theFunc) {
        super(theFunc);
    }

    @Override
    protected LongHashFunction getOpenHftHashFunction() {
        // Uses the library's default seed, so the same label always hashes the same.
        return LongHashFunction.murmur_3();
    }

    @Override
    public Murmur3HashFunction copy() {
        return new Murmur3HashFunction(this);
    }
}
