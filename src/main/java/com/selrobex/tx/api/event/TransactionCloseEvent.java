package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Indicates that a transaction is finishing, either in the committed or rolledback state.
 */
public final class TransactionCloseEvent extends TransactionEvent {

	/**
	 * The source is the transaction being closed after commit or rollback.
	 */
	public TransactionCloseEvent(final Transaction theTx) {
		super(theTx);
	}
}
