package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Indicates that the transaction has rolled back its data.
 */
public final class TransactionRollbackEvent extends TransactionEvent {

	/**
	 * The source is the transaction whose participants were rolled back.
	 */
	public TransactionRollbackEvent(final Transaction theTx) {
		super(theTx);
	}

}
