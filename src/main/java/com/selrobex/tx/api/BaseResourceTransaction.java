/*
 * Implements the prepare, commit and rollback lifecycle of a transaction against one resource.
 * Subclasses record changes with append; prepare(TxLog) writes each change and a data-complete
 * marker to the log, then calls the subclass prepare. commit and rollback call the subclass step
 * and then log the outcome. The flags mPrepared and mDone enforce the order: data is appended
 * before prepare, commit requires prepare, and no lifecycle call is accepted once done. Objects
 * registered on the instance's event bus receive data, commit, rollback and close events.
 */
package com.selrobex.tx.api;

import com.selrobex.common.base.Preconditions2;
import com.selrobex.tx.api.event.ResourceTransactionCloseEvent;
import com.selrobex.tx.api.event.ResourceTransactionCommitEvent;
import com.selrobex.tx.api.event.ResourceTransactionDataEvent;
import com.selrobex.tx.api.event.ResourceTransactionRollbackEvent;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.List;

/**
 * A base implementation of a transaction against a resource
 *
 */
public abstract class BaseResourceTransaction implements ResourceTransaction {

	/**
	 * Set by the first prepare call; after that, append is refused and later prepare calls return
	 * the cached result.
	 */
	private boolean mPrepared = false;

	/**
	 * Starts as the shared default failure and is replaced by the subclass result on the first
	 * prepare.
	 */
	private PrepareResult mPrepareResponse = PrepareResult.failure();

	private boolean mDone = false;

	/**
	 * Taken from a process-wide atomic counter, so every instance gets a distinct id.
	 */
	private final long mTxId = TxIdGenerator.nextId();

	private final List<TransactionData> mChanges = Lists.newArrayList();

	private final byte[] mId;

	/**
	 * When true, rolling back an unprepared transaction that has changes logs them first.
	 */
	private final boolean mPrepareBeforeRollback;

	/**
	 * Per-instance bus, so events reach only objects registered on this transaction.
	 */
	private final EventBus mEventBus = new EventBus();

	protected BaseResourceTransaction(final byte[] theId, final boolean theAutoPrepareBeforeRollback) {
		mId = theId;
		mPrepareBeforeRollback = theAutoPrepareBeforeRollback;
	}

	protected abstract PrepareResult prepare() throws ResourceTransactionException;

	protected abstract void commit() throws ResourceTransactionException;

	protected abstract void rollback() throws ResourceTransactionException;

	protected final void append(final TransactionData theTransactionData) {
		Preconditions.checkState(!mPrepared, "Cannot append data, tx already prepared");
		mChanges.add(theTransactionData);
		mEventBus.post(new ResourceTransactionDataEvent(this, theTransactionData));
	}

	@Override
	public void register(final Object theObj) {
		Preconditions.checkNotNull(theObj, "Cannot register a null object");
		mEventBus.register(theObj);
	}

	protected final List<TransactionData> getChanges() {
		return mChanges;
	}

	/**
	 * The view is lazy and the cast is unchecked, so a wrong T fails only where the caller uses an
	 * element.
	 */
	protected final <T> Iterable<T> unwrapChanges() {
		return Iterables.transform(mChanges, new Function<TransactionData, T>() {
			@Override
			public T apply(final TransactionData theTransactionData) {
				return (T) theTransactionData.getData();
			}
		});
	}

	@Override
	public void close() {
		// Runs regardless of mDone; each change closes its own data and logs any error rather than
		// throwing.
		for (TransactionData aTransactionData : mChanges) {
			aTransactionData.close();
		}

		mEventBus.post(new ResourceTransactionCloseEvent(this));
	}

	@Override
	public final byte[] getResourceId() {
		return mId;
	}

	@Override
	public final long getId() {
		return mTxId;
	}

	@Override
	public final PrepareResult prepare(final TxLog theLog) throws ResourceTransactionException, IOException {
		Preconditions2.check(!mDone, ResourceTransactionException.class, "Cannot prepare, tx already complete");

		// A repeat call writes nothing and does not call the subclass again. For example, if the
		// first call failed, the second returns that same failure.
		if (!mPrepared) {
			mPrepared = true;
			for (final TransactionData aData : mChanges) {
				theLog.append(TxLogRecord.update(aData, getId()));
			}

			theLog.append(TxLogRecord.dataComplete(getId()));
			// The log records are written before this call, so the data is already in the log even
			// if the subclass prepare fails.
			mPrepareResponse = prepare();
			if (mPrepareResponse.isSuccess()) {
				theLog.append(TxLogRecord.prepared(getId()));
			}
		}

		return mPrepareResponse;
	}

	@Override
	public final void commit(final TxLog theLog) throws ResourceTransactionException, IOException {
		Preconditions2.check(!mDone, ResourceTransactionException.class, "Cannot commit, tx already complete");
		Preconditions2.check(mPrepared, ResourceTransactionException.class, "Cannot commit, not prepared");
		// This runs outside the try, so if the subclass commit throws, mDone stays false.
		commit();
		try {
			theLog.append(TxLogRecord.commit(getId()));
			mEventBus.post(new ResourceTransactionCommitEvent(this));
		}
		finally {
			/*
			 * Marking as done here, prevents subsequent re-attempts at committing. Any exception
			 * that is generated will be propagated.
			 */
			mDone = true;
		}
	}

	@Override
	public final void rollback(final TxLog theLog) throws ResourceTransactionException, IOException {
		Preconditions2.check(!mDone, ResourceTransactionException.class, "Cannot rollback, tx already complete");

		// when the transaction was never prepared, log its pending changes before rolling back
		if (!mPrepared && !mChanges.isEmpty() && mPrepareBeforeRollback) {
			for (final TransactionData aData : mChanges) {
				theLog.append(TxLogRecord.update(aData, getId()));
			}

			theLog.append(TxLogRecord.dataComplete(getId()));
			// Forces the update records out before the subclass rollback runs.
			theLog.flush();
		}
		try {
			// A failure here still marks the transaction done through the finally block.
			rollback();
			theLog.append(TxLogRecord.rollback(getId()));
			mEventBus.post(new ResourceTransactionRollbackEvent(this));
		}
		finally {
			// As in commit, marking as done here prevents subsequent re-attempts at rolling back.
			mDone = true;
		}
	}

	protected final boolean isDone() {
		return mDone;
	}
}
