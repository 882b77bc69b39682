/*
 * xxHash variant of OpenHftHashFunction, registered as XX. It supplies only the 64-bit hash, and
 * the base class encodes the result.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import net.openhft.hashing.LongHashFunction;

public class XxHashFunction extends OpenHftHashFunction {

    public XxHashFunction() {
        super("XX");
    }

    protected XxHashFunction(final XxHashFunction theFunc) {
        super(theFunc);
    }

    @Override
    protected LongHashFunction getOpenHftHashFunction() {
        // Default-seeded xxHash, so equal labels give equal results.
        return LongHashFunction.xx();
    }

    @Override
    public XxHashFunction copy() {
        return new XxHashFunction(this);
    }
}
