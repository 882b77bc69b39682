package com.selrobex.common.base;

/**
 * A function of two arguments.
 */
@FunctionalInterface
public interface BinaryFunction<A, B, R> {

	R apply(A theFirst, B theSecond);
}
