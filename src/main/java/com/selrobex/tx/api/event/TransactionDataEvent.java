/*
 * Event carrying data written to a transaction and the participant that wrote it;
 * DefaultTransaction posts one for each data event from a joined participant.
 */
package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;

/**
 * Indicates that data has been written to a transaction.
 */
public final class TransactionDataEvent extends TransactionEvent {

	private final TransactionData mData;

	private final ResourceTransaction mResTx;

	/**
	 * The transaction is the event source, and the participant is kept apart from it.
	 */
	public TransactionDataEvent(final Transaction theTx, final ResourceTransaction theResTx, final TransactionData theData) {
		super(theTx);
		mData = theData;
		mResTx = theResTx;
	}

	public TransactionData getData() {
		return mData;
	}

	public ResourceTransaction getResourceTransaction() {
		return mResTx;
	}
}
