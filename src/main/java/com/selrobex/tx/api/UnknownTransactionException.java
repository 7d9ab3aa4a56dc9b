package com.selrobex.tx.api;

/**
 * Indicates the transaction doesn't exist
 *
 */
public final class UnknownTransactionException extends Exception {

	/**
	 * Declared by TransactionManager.getTransaction(UUID) for an id with no transaction.
	 */
	public UnknownTransactionException(final String theMsg) {
		super(theMsg);
	}
}
