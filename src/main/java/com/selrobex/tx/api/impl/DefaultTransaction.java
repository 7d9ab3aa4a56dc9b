package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.ResourceTransactions;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.ResourceTransactionDataEvent;
import com.selrobex.tx.api.event.TransactionBeginEvent;
import com.selrobex.tx.api.event.TransactionCloseEvent;
import com.selrobex.tx.api.event.TransactionCommitEvent;
import com.selrobex.tx.api.event.TransactionCompleteEvent;
import com.selrobex.tx.api.event.TransactionDataEvent;
import com.selrobex.tx.api.event.TransactionJoinEvent;
import com.selrobex.tx.api.event.TransactionPrepareEvent;
import com.selrobex.tx.api.event.TransactionRollbackEvent;
import com.selrobex.tx.api.event.TransactionStartEvent;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.io.Flushables;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Throwables.propagateIfInstanceOf;
import static java.lang.String.format;

/**
 * <p>Default two phase commit implementation.</p>
 */
public final class DefaultTransaction implements Transaction {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTransaction.class);

	/**
	 * Guards state changes and the participant list in join, begin, commit, prepare and rollback.
	 */
	private final Lock mLock = new ReentrantLock();

	/**
	 * <p>Store for the views of the transaction.</p>
	 */
	private final List<ResourceTransaction> mSubTransactions = Lists.newArrayList();

	/**
	 * <p>The configured transaction log for the transaction manager.</p>
	 */
	private final TxLog mLog;

	/**
	 * <p>A callback to notify the owner of this transaction of close events (commit or rollback).</p>
	 */
	private final Predicate<Transaction> mTxCloseCallback;

	/**
	 * <p>The event bus of this transaction.</p>
	 */
	private final EventBus mEventBus;

	/**
	 * <p>The current transaction status.</p>
	 */
	private final TransactionStatus mStatus;

	/**
	 * The log and status are required; the callback is applied to this transaction every time it
	 * is closed.
	 */
	protected DefaultTransaction(final Predicate<Transaction> theTxCloseCallback, final TxLog theLog, final TransactionStatus theStatus) {
		checkNotNull(theLog, "Transaction log cannot be null");
		checkNotNull(theStatus, "Transaction status cannot be null");

		mTxCloseCallback = theTxCloseCallback;
		mStatus = theStatus;

		mLog = theLog;

		mEventBus = new EventBus();
	}

	@Override
	public String toString() {
		return format("Transaction(%s, %s)", mStatus.getId(), mStatus.getState());
	}

	/**
	 * <p>
	 * Registers the provided object on the event bus of this transaction.
	 * </p>
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void register(final Object theObj) {
		mEventBus.register(theObj);
	}

	/**
	 * <p>
	 * Closes the transaction, will cause it to get rolled back if <code>commit()</code> was not previously called.
	 * </p>
	 */
	void close() throws FatalException, IllegalTransactionStateException {
		// Active or Prepared rolls back, which also closes the participants; Inactive closes without
		// writing a log record; other states are left unchanged.
		if (mStatus.getState() == TxState.Active || mStatus.getState() == TxState.Prepared) {
			rollback();
		}
		else if (mStatus.getState() == TxState.Inactive) {
			mStatus.setState(TxState.Closed);
			for (ResourceTransaction aResourceTransaction : mSubTransactions) {
				aResourceTransaction.close();
			}
		}
	}

	/**
	 * <p>
	 * Returns the set of child transactions.
	 * </p>
	 *
	 * @return the child transactions.
	 */
	@VisibleForTesting
	public List<ResourceTransaction> getChildTransactions() {
		return ImmutableList.copyOf(mSubTransactions);
	}

	/**
	 * <p>
	 * Returns the current state of the transaction.
	 * </p>
	 *
	 * {@inheritDoc}
	 */
	@Override
	public TxState getState() {
		return mStatus.getState();
	}

	/**
	 * <p>
	 * Returns the id of the transaction.
	 * </p>
	 *
	 * {@inheritDoc}
	 */
	@Override
	public UUID getId() {
		return mStatus.getId();
	}

	/**
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	@Override
	public void join(final ResourceTransaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		checkNotNull(theTx, "A null transaction cannot be joined");
		mLock.lock();
		try {
			checkArgument(!mSubTransactions.contains(theTx), "Transaction cannot be joined multiple times");

			for (ResourceTransaction aResTx : mSubTransactions) {
				// Resource ids are compared by content, so a second transaction on the same
				// resource is rejected.
				if (Arrays.equals(aResTx.getResourceId(), theTx.getResourceId())) {
					if (aResTx == theTx) {
						return;
					}
					else {
						throw new IllegalArgumentException("Transaction cannot be joined, a transaction with the same resource identifier already exists");
					}
				}
			}

			// The state is checked after the duplicate checks, so a duplicate is reported first.
			TxState aState = mStatus.getState();
			if (aState != TxState.Active) {
				throw new IllegalTransactionStateException(TxState.Active, aState);
			}

			try {
				// The join is logged before the participant is added, so a failed write leaves the
				// participant list unchanged.
				mLog.append(TxLogRecord.join(mStatus.getTxId(), theTx.getId(), theTx.getResourceId()));
				mSubTransactions.add(theTx);
				mEventBus.post(new TransactionJoinEvent(this, theTx));

				ResourceTransactions.listenFor(theTx, ResourceTransactionDataEvent.class, new Function<ResourceTransactionDataEvent, Void>() {

					@Override
					public Void apply(ResourceTransactionDataEvent theEvent) {
						// Forwards only data events whose source is this participant.
						if (theTx.equals(theEvent.getSource())) {
							mEventBus.post(new TransactionDataEvent(DefaultTransaction.this, theEvent.getSource(), theEvent.getData()));
						}

						return null;
					}
				});
			}
			catch (Throwable e) {
				// we cannot just throw an exception and leave the transaction there, we need to cleanly pick up our
				// existing members and roll them back.
				try {
					// Participants joined so far are rolled back, and the transaction is closed
					// whatever the rollback outcome.
					doRollback(mSubTransactions, true, "Child transaction failed to join, cannot proceed");
				}
				finally {
					closeTransaction();
				}
				throw new HeuristicRollbackException("Could not write to log, transaction rolled back");
			}
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * The state is set before the events are posted, so listeners see the final state; the
	 * complete record follows the events.
	 */
	private void completeTransaction(final TxState theNewState) throws FatalException {
		mStatus.setState(theNewState);

		switch (theNewState) {
			case Committed:
				mEventBus.post(new TransactionCommitEvent(this));
				break;
			case Rolledback:
				mEventBus.post(new TransactionRollbackEvent(this));
				break;
			default:
				break;
		}

		mEventBus.post(new TransactionCompleteEvent(this));

		try {
			mLog.append(TxLogRecord.complete(mStatus.getTxId()));
		}
		catch (IOException e) {
			throw new FatalException("Could not write to transaction log", e);
		}
	}

	/**
	 * Order: close event, owner callback, participants closed, done record, then the list is
	 * cleared. If the done record fails, the list is not cleared.
	 */
	private void closeTransaction() throws FatalException {
		mEventBus.post(new TransactionCloseEvent(this));

		mTxCloseCallback.apply(this);

		for (ResourceTransaction aResourceTransaction : mSubTransactions) {
			aResourceTransaction.close();
		}

		try {
			mLog.append(TxLogRecord.done(mStatus.getTxId()));
		}
		catch (IOException e) {
			throw new FatalException("Could not write to transaction log", e);
		}

		Flushables.flushQuietly(mLog);

		mSubTransactions.clear();
	}

	/**
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	@Override
	public void begin() throws IllegalTransactionStateException, FatalException {
		mLock.lock();
		try {
			TxState aState = mStatus.getState();
			if (aState != TxState.Inactive) {
				throw new IllegalTransactionStateException(TxState.Inactive, aState);
			}

			// Mark the start of the transaction with state active and then broadcast to all the participants
			mStatus.setState(TxState.Active);
			// The state is already Active here, so a log failure moves it to Unknown rather than
			// back to Inactive.
			mLog.append(TxLogRecord.started(mStatus.getId(), mStatus.getTxId()));
			mEventBus.post(new TransactionBeginEvent(this));
		}
		catch (Throwable e) {
			// A wrong starting state is rethrown unchanged and does not move the state to Unknown.
			propagateIfInstanceOf(e, IllegalTransactionStateException.class);
			mStatus.setState(TxState.Unknown);
			throw new FatalException("Failed to record start status in log", e);
		}
		finally {
			mLock.unlock();
		}
	}

	/**
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	@Override
	public void commit() throws IllegalTransactionStateException, FatalException,
	                            HeuristicMixedException, HeuristicRollbackException {
		mLock.lock();

		try {

			TxState aState = mStatus.getState();

			// if we're in active, we'll implicitly promote to prepare for the user
			if (aState == TxState.Active) {
				// A failed prepare throws, so if this returns the state is Prepared.
				runPreparePhase();
				aState = mStatus.getState();
			}

			if (aState != TxState.Prepared) {
				throw new IllegalTransactionStateException(TxState.Active, aState);
			}

			// Records which participants committed so that a failure can tell a full rollback from
			// a mixed outcome.
			List<ResourceTransaction> aCommittedTransactions = Lists.newLinkedList();

			mStatus.setState(TxState.Committing);

			try {
				for (ResourceTransaction aTx : mSubTransactions) {
					aTx.commit(mLog);
					aCommittedTransactions.add(aTx);
				}
				completeTransaction(TxState.Committed);
				mLog.flush();
			}
			catch (Exception e) {
				LOGGER.debug("There was an error while committing a transaction, rollback procedure has been initiated", e);

				// all or nothing, if anyone didn't get committed, rollback everything else that was not committed
				// The participant that failed is among the uncommitted, so it is rolled back too.
				List<ResourceTransaction> aNotCommitted = Lists.newLinkedList(mSubTransactions);
				aNotCommitted.removeAll(aCommittedTransactions);

				// Passes false, so no events or complete record are written; the outcome is
				// decided below.
				doRollback(aNotCommitted, false, null);

				// Example: with three participants, if the first fails, all are rolled back and
				// the state is Rolledback. If the second fails, the first stays committed and the
				// state becomes Unknown.
				if (aCommittedTransactions.isEmpty()) {
					completeTransaction(TxState.Rolledback);
					throw new HeuristicRollbackException("Transaction failed to commit, all sub transactions were successfully rolled back.", e);
				}
				mStatus.setState(TxState.Unknown);
				throw new HeuristicMixedException("Transaction failed to fully commit, some resources were committed while others were rolled back. Transaction will need to be fully recovered to avoid lost information.", e);
			}
		} finally {
			try {
				// Runs on every exit, including a wrong starting state, before the lock is released.
				closeTransaction();
			}
			finally {
				mLock.unlock();
			}
		}

	}

	/**
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public void prepare() throws HeuristicRollbackException, FatalException, IllegalTransactionStateException {
		mLock.lock();

		boolean aPrepared = false;
		try {
			TxState aState = mStatus.getState();

			if (aState != TxState.Active) {
				throw new IllegalTransactionStateException(TxState.Active, aState);
			}

			runPreparePhase();

			aPrepared = true;
		}
		finally {
			try {
				// On success the transaction stays open for commit; on any failure it is closed.
				if (! aPrepared) {  
					closeTransaction();
				}
			}
			finally {
				mLock.unlock();
			}
		}
	}

	/**
	 * Runs the prepare phase, rolling the transaction back if any sub-transaction could not be prepared.
	 *
	 * @throws HeuristicRollbackException if the transaction was rolled back
	 * @throws FatalException if the log could not be written
	 */
	private void runPreparePhase() throws HeuristicRollbackException, FatalException {
		mEventBus.post(TransactionStartEvent.commitStarted(this));
		try {
			// The commit record is written before the state moves to Preparing.
			mLog.append(TxLogRecord.commit(mStatus.getTxId()));
			mStatus.setState(TxState.Preparing);

			PrepareResult aPrepareResult = computePrepareResult();

			if (!aPrepareResult.isSuccess()) {
				// Rolls back every participant and always throws, carrying the reason from the
				// failed prepare.
				doRollback(mSubTransactions, true, aPrepareResult.reason());
			}
			else {
				mStatus.setState(TxState.Prepared);
				mEventBus.post(new TransactionPrepareEvent(this));
			}
		}
		catch (IOException e) {
			throw new FatalException("Could not log transaction commit start or prepare status", e);
		}
	}


	/**
	 * Attempt to prepare the sub-transactions
	 *
	 * @return Whether all the sub-transactions were
	 *   successfully prepared or not
	 * @throws IOException If we failed to log the
	 *   prepare record
	 */
	private PrepareResult computePrepareResult() throws IOException {
		// need to note we're about to attempt this step
		mLog.append(TxLogRecord.prepared(mStatus.getTxId()));

		try {
			PrepareResult aReadyToProceed = PrepareResult.success();
			// Every participant is asked to prepare, even after an earlier one has failed.
			for (ResourceTransaction aTx : mSubTransactions) {
				try {
					PrepareResult aPrepare = aTx.prepare(mLog);
					aReadyToProceed = aPrepare.and(aReadyToProceed);
					if (!aPrepare.isSuccess()) {
						LOGGER.debug("{} signaled that it was not able to be prepared and cannot proceed, the transaction will be rolled back.", aTx);
					}
				}
				catch (Throwable e) {
					String aBaseMsg = format("There was a fatal failure during preparation of %s", mStatus.getId());
					LOGGER.error(aBaseMsg, e);
					// Example: an exception with message "boom" gives "There was a fatal failure
					// during preparation of <id> boom".
					String aMsg = aBaseMsg + (e.getMessage() == null ? "" : (" " + e.getMessage()));
					aReadyToProceed = aReadyToProceed.and(PrepareResult.failure(aMsg));
				}
			}

			return aReadyToProceed;
		}
		finally {
			// Flushes the prepare records even when this method throws.
			mLog.flush();
		}
	}

	private void rollbackTransactions(final Collection<ResourceTransaction> theTxs) throws FatalException {
		boolean completeRollback = true;
		// A failure does not stop the rollback of the remaining participants; it is reported once
		// all have been tried.
		for (ResourceTransaction aTx : theTxs) {
			try {
				aTx.rollback(mLog);
			}
			catch (ResourceTransactionException e) {
				completeRollback = false;
			}
			catch (IOException e) {
				completeRollback = false;
			}
			catch (Throwable e) {
				LOGGER.debug("Unexpected exception thrown during rollback", e);
				completeRollback = false;
			}
		}

		if (!completeRollback) {
			throw new FatalException("Transaction rollbacks failed, some were rolled back while others were not.  Recovery is required.");
		}
	}

	/**
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	@Override
	public void rollback() throws IllegalTransactionStateException, FatalException {
		mLock.lock();
		try {
			TxState aState = mStatus.getState();
			// Only Active or Prepared transactions can be rolled back; anything else is still
			// closed by the finally block.
			if (aState != TxState.Active && aState != TxState.Prepared) {
				throw new IllegalTransactionStateException(TxState.Active, aState);
			}

			mEventBus.post(TransactionStartEvent.rollbackStart(this));

			try {
				doRollback(mSubTransactions, true, null);
			}
			catch (HeuristicRollbackException e) {
				// doRollback throws HeuristicRollbackException only when a reason is given, and
				// the reason here is null.
				throw new AssertionError();
			}
		} finally {
			try {
				closeTransaction();
			}
			finally {
				mLock.unlock();
			}
		}
	}

	private void doRollback(final Collection<ResourceTransaction> theTransactions, final boolean theComplete, final String theReason)
                    throws HeuristicRollbackException, FatalException {
		try {
			// The rollback record must be written first; if it fails, the state is left unchanged.
			mLog.append(TxLogRecord.rollback(mStatus.getTxId()));
		}
		catch (IOException e) {
			throw new FatalException("Could not log beginning of rollback, transaction is in-doubt and requires manual recovery.", e);
		}

		mStatus.setState(TxState.RollingBack);

		try {
			rollbackTransactions(theTransactions);
		}
		catch (FatalException e) {
			mStatus.setState(TxState.Unknown);

			throw e;
		}

		// With theComplete false the state is set without events or a complete record, leaving
		// completion to the caller.
		if (theComplete) {
			completeTransaction(TxState.Rolledback);
		}
		else {
			mStatus.setState(TxState.Rolledback);
		}

		if (theReason != null) {
			// Thrown only after a successful rollback, so callers know the transaction ended as
			// Rolledback.
			throw new HeuristicRollbackException(theReason);
		}
	}
}
