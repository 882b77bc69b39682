package com.selrobex.tx.api;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out the numeric ids of transactions and resource transactions: unique and increasing within
 * the process, starting from the current time in milliseconds so that ids of successive runs don't meet.
 */
public final class TxIdGenerator {
	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());

	private TxIdGenerator() {
		throw new AssertionError("no instances");
	}

	public static long nextId() {
		return NEXT.incrementAndGet();
	}
}
