/*
 * Hands out process-wide long ids from an atomic counter, starting at 1.
 */
package com.selrobex.tx.api;

import java.util.concurrent.atomic.AtomicLong;

public final class TxIdGenerator {

	private static final AtomicLong ID_GEN = new AtomicLong(0);

	private TxIdGenerator() {
		throw new AssertionError();
	}

	public static long nextId() {
		return ID_GEN.incrementAndGet();
	}
}
