package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Indicates that a transaction has finished, either in the committed or rolledback state.
 */
public final class TransactionCompleteEvent extends TransactionEvent {

	/**
	 * The source is the transaction that reached its final state.
	 */
	public TransactionCompleteEvent(final Transaction theTx) {
		super(theTx);
	}
}
