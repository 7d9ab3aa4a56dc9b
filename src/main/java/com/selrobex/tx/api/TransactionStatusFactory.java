package com.selrobex.tx.api;

import java.util.UUID;

/**
 * A factory for creating transaction status instances
 *
 */
public interface TransactionStatusFactory {

	/**
	 * Create a new status.
	 *
	 * @return the new status
	 */
	public TransactionStatus create();

	/**
	 * Create a new status against the specified id.
	 *
	 * @return the new status
	 */
	public TransactionStatus create(final UUID theId);
}
