package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

import java.util.EventObject;

/**
 * Indicates that an event has occurred on a transaction.
 */
public class TransactionEvent extends EventObject {

	/**
	 * EventObject rejects a null source, so every event carries its transaction.
	 */
	public TransactionEvent(final Transaction theTx) {
		super(theTx);
	}

	/**
	 * The cast holds because the only constructor takes a Transaction.
	 */
	@Override
	public Transaction getSource() {
		return (Transaction) super.getSource();
	}
}
