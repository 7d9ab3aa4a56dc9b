package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Indicates that a transaction is ready to commit
 */
public final class TransactionPrepareEvent extends TransactionEvent {

	/**
	 * The source is the transaction whose participants all prepared successfully.
	 */
	public TransactionPrepareEvent(final Transaction theTx) {
		super(theTx);
	}

}
