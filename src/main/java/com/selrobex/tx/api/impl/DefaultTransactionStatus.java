package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.TxIdGenerator;
import com.selrobex.tx.api.TxState;

import java.util.UUID;

/**
 * <p>The status of a transaction: its id, an intra-transaction id from the same counter as the resource transactions', and
 * its state, Inactive at first.</p>
 */
public final class DefaultTransactionStatus implements TransactionStatus {

	/**
	 * Creates statuses with a random id, or with the id given.
	 */
	public static final TransactionStatusFactory FACTORY = new TransactionStatusFactory() {
		@Override
		public TransactionStatus create() {
			return create(UUID.randomUUID());
		}

		@Override
		public TransactionStatus create(final UUID theId) {
			return new DefaultTransactionStatus(theId);
		}
	};

	private final UUID mId;

	private final long mTxId = TxIdGenerator.nextId();

	private volatile TxState mState = TxState.Inactive;

	private DefaultTransactionStatus(final UUID theId) {
		mId = theId;
	}

	@Override
	public UUID getId() {
		return mId;
	}

	@Override
	public long getTxId() {
		return mTxId;
	}

	@Override
	public TxState getState() {
		return mState;
	}

	@Override
	public void setState(final TxState theState) {
		mState = theState;
	}

	@Override
	public void close() {
		mState = TxState.Closed;
	}
}
