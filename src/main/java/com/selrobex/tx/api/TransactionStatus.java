package com.selrobex.tx.api;

import com.selrobex.common.base.Closeable;

import java.util.UUID;

/**
 * The status of a transaction.  It consists of an id and the status of the transaction.
 *
 */
public interface TransactionStatus extends Closeable {

	/**
	 * Returns the transaction id which is used to identify a distributed transaction.
	 * @return the transaction id
	 */
	public UUID getId();

	/**
	 * Returns the intra-transaction identifier.  This value is used to identify a single transaction in the context of a provided distributed
	 * id.
	 * @return the intra-transaction identifier
	 */
	public long getTxId();

	/**
	 * The current state of the transaction
	 * @return the current state
	 */
	public TxState getState();

	/**
	 * Update the state with the new state
	 * @param theStatus the new state
	 */
	public void setState(TxState theStatus);
}
