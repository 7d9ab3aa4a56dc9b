package com.selrobex.tx.api;

/**
 * Indicates that something went irrecoverably wrong with the transaction.
 *
 */
public final class FatalException extends Exception {

	/**
	 * The message-only form, for failures that have no underlying exception.
	 */
	public FatalException(final String theMsg) {
		super(theMsg);
	}

	public FatalException(final String theMsg, final Throwable theCause) {
		super(theMsg, theCause);
	}
}
