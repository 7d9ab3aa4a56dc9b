package com.selrobex.tx.api;

/**
 * Thrown when an error occurred during a transaction against a resource
 *
 */
public final class ResourceTransactionException extends Exception {

	/**
	 * BaseResourceTransaction throws this when a completed transaction is used again, or when
	 * commit is called before prepare.
	 */
	public ResourceTransactionException(final String theMsg) {
		super(theMsg);
	}

	public ResourceTransactionException(final String theMsg, final Throwable theCause) {
		super(theMsg, theCause);
	}
}
