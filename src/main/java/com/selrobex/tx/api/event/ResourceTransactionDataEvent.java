package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.TransactionData;

/**
 * Signals that data was written to the {@link ResourceTransaction} log.
 */
public final class ResourceTransactionDataEvent extends ResourceTransactionEvent {

	/**
	 * The data written to the log; may be null, since the constructor does not check it.
	 */
	private final TransactionData mData;

	public ResourceTransactionDataEvent(final ResourceTransaction theSource, final TransactionData theData) {
		super(theSource);
		mData = theData;
	}

	/**
	 * Returns the data exactly as given to the constructor.
	 */
	public TransactionData getData() {
		return mData;
	}
}
