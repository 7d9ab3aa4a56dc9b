/*
 * Checked exception with a message and cause, declared by Transaction.commit.
 */
package com.selrobex.tx.api;

public final class HeuristicMixedException extends Exception {

	public HeuristicMixedException(final String theMsg, final Throwable theCause) {
		super(theMsg, theCause);
	}
}
