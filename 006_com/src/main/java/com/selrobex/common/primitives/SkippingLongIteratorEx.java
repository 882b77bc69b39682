/*
 * Extends LongIteratorEx with skipTo, taking and returning a long, which may throw E.
 */
package com.selrobex.common.primitives;

public interface SkippingLongIteratorEx<E extends Throwable> extends LongIteratorEx<E> {
	long skipTo(long theValue) throws E;
}
