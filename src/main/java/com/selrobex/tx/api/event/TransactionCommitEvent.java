package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Indicates that the transaction has committed its data.
 */
public final class TransactionCommitEvent extends TransactionEvent {

	/**
	 * The source is the transaction whose participants all committed.
	 */
	public TransactionCommitEvent(final Transaction theTx) {
		super(theTx);
	}
}
