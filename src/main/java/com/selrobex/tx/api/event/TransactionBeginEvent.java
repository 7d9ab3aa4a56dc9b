package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Indicates that the transaction has moved from inactive into active.
 */
public final class TransactionBeginEvent extends TransactionEvent {

	/**
	 * The source is the transaction that has just become active.
	 */
	public TransactionBeginEvent(final Transaction theTx) {
		super(theTx);
	}

}
