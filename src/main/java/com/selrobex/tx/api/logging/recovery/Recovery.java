/*
 * Resolves the recoverable transactions of a logical log, deciding for each master transaction
 * whether to redo or undo the work of its branches. recover walks the log's recoverable
 * transactions in order and sends each one to recoverFailedCommit or recoverFailedRollback,
 * depending on whether commit was initiated. Both open a fresh recovery transaction, join each
 * affected resource through the RecoveryContext, apply redo or undo, and commit. Failures surface
 * as a RecoveryException carrying a RecoveryError, and recover collects these per transaction into
 * a RecoveryResult. Instances are built only through the builder returned by initiate, which
 * supplies the commit and rollback failure policies.
 */
package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.selrobex.tx.api.logging.LogicalLog;
import com.selrobex.tx.api.logging.LogicalLog.BranchTx;
import com.selrobex.tx.api.logging.LogicalLog.MasterTx;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Predicates.and;
import static com.google.common.base.Predicates.not;
import static com.google.common.collect.Iterables.all;
import static com.google.common.collect.Iterables.any;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.isEmpty;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newLinkedHashMap;
import static java.lang.String.format;

public final class Recovery {

	private static final Logger LOGGER = LoggerFactory.getLogger(Recovery.class);

	private final LogicalLog mLog;
	private final RecoveryContext mContext;
	/**
	 * Neither policy is null-checked here; the builder passes on whatever value was last set.
	 */
	private final CommitFailurePolicy mCommitFailurePolicy;
	private final RollbackFailurePolicy mRollbackFailurePolicy;

	/**
	 * Only the log and the context are required, and both checks throw NullPointerException with
	 * the given message before any field is assigned.
	 */
	private Recovery(final LogicalLog theLog, final RecoveryContext theContext, final CommitFailurePolicy theCommitFailurePolicy, final RollbackFailurePolicy theRollbackFailurePolicy) {
		checkNotNull(theLog, "Cannot recover from a null transaction log");
		checkNotNull(theContext, "Cannot recover without a RecoveryContext");

		mLog = theLog;
		mContext = theContext;
		mCommitFailurePolicy = theCommitFailurePolicy;
		mRollbackFailurePolicy = theRollbackFailurePolicy;
	}

	private RecoveryResult recover() {
		// first we need to get the transactions
		final Map<LogicalLog.MasterTx, RecoveryError> aUnrecovered = newLinkedHashMap();
		final Map<LogicalLog.MasterTx, RecoverySuccess> aRecovered = newLinkedHashMap();

		for (MasterTx aTx : mLog.getRecoverableTransactions()) {

			RecoverySuccess aSuccess = null;

			try {
				// A commit-initiated transaction can still end rolled back, so recoverFailedCommit
				// returns which outcome it reached.
				if (aTx.isCommitInitiated()) {
					aSuccess = recoverFailedCommit(aTx);
				}
				else {
					// recoverFailedRollback returns nothing; reaching the next line means every
					// dirty branch was undone or none needed it.
					recoverFailedRollback(aTx);
					aSuccess = RecoverySuccess.Rolledback;
				}
				// Only reached when nothing was thrown, so each transaction lands in exactly one
				// of the two maps.
				aRecovered.put(aTx, aSuccess);
			}
			// TODO: assess if any of these can be safely retried depending on failure type
			catch (RecoveryException e) {
				LOGGER.error("There was an error while recovering a transaction requiring that the transaction be manually recovered.", e);
				// The error's code tells the caller whether a retry is possible or manual work is
				// needed.
				aUnrecovered.put(aTx, e.getError());
			}
			catch (Exception e) {
				LOGGER.error("There was an unchecked exception while recovering a transaction.", e);
				// Anything else, such as a failed branch lookup inside branches, is recorded as
				// TxFatal.
				aUnrecovered.put(aTx, RecoveryError.fatal("There was an unexpected exception thrown during recovery, could require manual recovery of the resources involved"));
			}
		}

		// With no failures the result carries a new empty log; otherwise it carries the subset of
		// mLog that holds only the failed transactions.
		if (aUnrecovered.isEmpty()) {
			return RecoveryResult.recoverySuccessful(aRecovered);
		}

		return RecoveryResult.recoveryFailure(aRecovered, aUnrecovered, mLog);
	}

	private void recoverFailedRollback(final MasterTx theTx) throws RecoveryException {
		// The initial true is never read on the exception path, because that path throws.
		boolean aDirty = true;

		try {
			// Evaluates the policy of each branch's resource; any failure here aborts before a
			// recovery transaction is opened, so nothing has been touched.
			aDirty = any(branches(theTx), BRANCH_DIRTY_WITHOUT_ROLLBACK);
		}
		catch (Exception e) {
			throw new RecoveryException(RecoveryError.fatal("Could not determine the rollback status of one or more branch transactions, could not recover.  No action was taken and the state of participating resources remains unchanged.  Please examine the recovery context and re-try."));
		}

		if (!aDirty) {
			// OK, if none of the resources that this transaction touched are dirty without rollback,
			// then we can bail early since we have no reason to do any work.
			return;
		}

		final DefaultTransactionManager aTxMgr = new DefaultTransactionManager(TxLogs.noOp(), DefaultTransactionStatus.FACTORY);

		final Transaction aTx = aTxMgr.getTransaction();

		try {
			// The transaction must be begun before any resource can join it.
			aTx.begin();

			// first we want to go through and join the branches together that were involved
			// in the generation of the current transaction data
			for (BranchTx aBranchTx : filter(branches(theTx), BRANCH_DIRTY_WITHOUT_ROLLBACK)) {
				// The lazy branch view re-reads the log, and only branches whose policy resolves
				// to MustRollback are joined and undone; the others are left alone.
				mContext.join(aBranchTx.getResourceId(), aTx);

				// Undo needs the logged changes. Without them, forceRollback discards the undos
				// already applied for earlier branches, and the failure is fatal. This
				// RecoveryException matches none of the handlers below and leaves the method
				// directly.
				if (isEmpty(aBranchTx.getChanges())) {
					forceRollback(aTx);
					throw new RecoveryException(RecoveryError.fatal("Resource required full rollback to recover the rollback failure, but the changes were not logged, and the resource is marked as dirty without a rollback.  Manual recovery is required"));
				}

				mContext.undo(aBranchTx.getResourceId(), aBranchTx.getChanges());
			}

			// Committing applies every undo together; any failure here is handled by one of the
			// handlers below.
			aTx.commit();
			// TODO: we can unroll some of the error messages so that we can have better specificity.
		}
		catch (FatalException e) {
			// Fatal, illegal-state and context failures first force a rollback of the recovery
			// transaction. If that rollback itself fails, the fatal RecoveryException from
			// forceRollback is thrown instead of the one built here.
			forceRollback(aTx);
			throw new RecoveryException(RecoveryError.fatal(format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be" +
																		 "re-attempted and must be resolved manually.  The error message was: %s",
																	e.getMessage())),
												 e);
		}
		catch (HeuristicRollbackException e) {
			// No rollback is forced for a heuristic rollback or a heuristic mixed outcome; these
			// are coded NoRecovery and TxMixed.
			throw new RecoveryException(RecoveryError.noRecovery(String.format("There was an error while attempting the recovery transaction and the entire recovery" +
																					 "transaction was rolled back.  Recovery can safely be re-attempted. The error message was: %s",
																			   e.getMessage())),
												 e);
		}
		catch (IllegalTransactionStateException e) {
			forceRollback(aTx);

			throw new RecoveryException(RecoveryError.illegal(String.format("The recovery transaction fell into an invalid state and was not attempted." +
																				  "The Transaction was rolled back and can safely be re-attempted. The error message was: %s",
																			  e.getMessage())),
												 e);
		}
		catch (HeuristicMixedException e) {
			throw new RecoveryException(RecoveryError.mixed(String.format("The recovery transaction produced mixed results leaving the state of the Transactional resources" +
																				  "still in-doubt requiring manual resolution for recovery. " +
																				  "The error message was: %s",
																			  e.getMessage())),
												 e);
		}
		catch (RecoveryContextException e) {
			// Failures raised by the context during join or undo are coded Context.
			forceRollback(aTx);
			throw new RecoveryException(RecoveryError.context(String.format("The recovery transaction produced mixed results leaving the state of the Transactional resources" +
																				  "still in-doubt requiring manual resolution for recovery." +
																				  "The error message was: %s",
																			  e.getMessage())),
												 e);
		}
	}

	/**
	 * Redo or full undo is attempted only when every branch is prepared or every branch logged all
	 * its changes. Otherwise the method can only check that no branch is left dirty.
	 */
	private RecoverySuccess recoverFailedCommit(final MasterTx theTx) throws RecoveryException {
		final DefaultTransactionManager aTxMgr = new DefaultTransactionManager(TxLogs.noOp(), DefaultTransactionStatus.FACTORY);

		// With no branches, allPrepared is true and both flags below are false. Example: branches
		// A and B are prepared and A is committed, with the defaults RollbackCommit and
		// MustRollback and no per-resource policy. Both flags are true, so A and B are undone and
		// Rolledback is returned. Under RetryCommit only B is redone, and Committed is returned.
		if (allPrepared(theTx) || all(branches(theTx), HAS_ALL_CHANGES)) {
			// Both flags are computed before the recovery transaction begins, and each walks the
			// lazily transformed branch view again.
			final boolean aAnyCommitted = any(branches(theTx), BRANCH_COMMITTED);
			final boolean aNeedsRollback = any(branches(theTx), BRANCH_DIRTY_WITHOUT_ROLLBACK);

			final Transaction aTx = aTxMgr.getTransaction();

			try {
				aTx.begin();

				// we need to do the retry
				if (mCommitFailurePolicy == CommitFailurePolicy.RetryCommit) {

					// Committed branches are skipped so their work is not applied twice; only the
					// remaining branches are redone.
					for (final BranchTx aBranchTx : filter(branches(theTx), not(BRANCH_COMMITTED))) {
						mContext.join(aBranchTx.getResourceId(), aTx);
						mContext.redo(aBranchTx.getResourceId(), aBranchTx.getChanges());
					}

					aTx.commit();

					return RecoverySuccess.Committed;
				}
				else if (aAnyCommitted || aNeedsRollback) {
					// undo any committed transactions
					for (final BranchTx aBranchTx : filter(branches(theTx), BRANCH_COMMITTED)) {
						// Committed branches are undone regardless of their resource policy.
						mContext.join(aBranchTx.getResourceId(), aTx);
						mContext.undo(aBranchTx.getResourceId(), aBranchTx.getChanges());
					}

					// now handle any that could require rolling back without knowing
					// if they should be
					for (final BranchTx aBranchTx : filter(branches(theTx), and(not(BRANCH_COMMITTED), BRANCH_DIRTY_WITHOUT_ROLLBACK))) {
						// Uncommitted branches are undone only when their policy resolves to
						// MustRollback. The not(BRANCH_COMMITTED) guard keeps a committed branch
						// from being undone a second time.
						mContext.join(aBranchTx.getResourceId(), aTx);
						mContext.undo(aBranchTx.getResourceId(), aBranchTx.getChanges());
					}

					aTx.commit();

					// If we arrive here, then it must have rolled the transactions back
					return RecoverySuccess.Rolledback;
				}

				// nothing was committed and nothing is dirty, so there is nothing to undo
				return RecoverySuccess.Rolledback;
			}
			catch (FatalException e) {
				// make sure we roll this transaction back
				forceRollback(aTx);

				throw new RecoveryException(RecoveryError.fatal(format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be" +
																							"re-attempted and must be resolved manually.  The error message was: %s",
																						e.getMessage())),
													 e);
			}
			catch (HeuristicRollbackException e) {
				// the transaction is already rolled back, no forced rollback here
				throw new RecoveryException(RecoveryError.noRecovery(String.format("There was an error while attempting the recovery transaction and the entire recovery" +
																						 "transaction was rolled back.  Recovery can safely be re-attempted. The error message was: %s",
																				   e.getMessage())),
													 e);
			}
			catch (IllegalTransactionStateException e) {
				// make sure we roll this transaction back
				forceRollback(aTx);

				throw new RecoveryException(RecoveryError.illegal(String.format("The recovery transaction fell into an invalid state and was not attempted." +
																					  "The Transaction was rolled back and can safely be re-attempted. The error message was: %s",
																				  e.getMessage())),
													 e);
			}
			catch (HeuristicMixedException e) {
				// we assume the transaction has been rolled back automatically
				throw new RecoveryException(RecoveryError.mixed(String.format("The recovery transaction produced mixed results leaving the state of the Transactional resources" +
																									"still in-doubt requiring manual resolution for recovery. " +
																									"The error message was: %s",
																								e.getMessage())),
													 e);
			}
			catch (Throwable e) {
				// make sure we roll this transaction back
				forceRollback(aTx);
				// This catches everything not handled above, including RecoveryContextException
				// from join, redo or undo, and codes it Context after forcing a rollback.
				throw new RecoveryException(RecoveryError.context(format("The recovery transaction potentially produced mixed results leaving the state of the Transactional resources" +
																							"still in-doubt requiring manual resolution for recovery. " +
																							"The error message was: %s",
																						e.getMessage())),
													 e);
			}
		}

		// the transaction was not prepared and not every branch logged all of its changes,
		// so nothing can be redone; only check whether a rollback is still owed
		if (theTx.isRolledBack()) {
			// A master marked as rolled back needs no further checks.
			return RecoverySuccess.Rolledback;
		}

		// now at this point we need to get all the branches and inspect how far along they got, they could indicate
		// that they're in need of a rollback
		List<String> aErrors = newArrayList();

		// Every branch is checked, so a single report lists all problem branches rather than
		// stopping at the first one.
		for (BranchTx aBranchTx : branches(theTx)) {
			try {
				// A branch that is already rolled back passes regardless of its policy; the policy
				// is consulted only for the rest.
				if (!aBranchTx.isRolledBack() && BRANCH_DIRTY_WITHOUT_ROLLBACK.apply(aBranchTx)) {
					aErrors.add(format("The branch transaction <%s> was not rolled back, and the transaction policy identifies it as dirty without rollback.  Sufficient information does not exist in the transaction log to recover the state of the resource, manual resolution is required.", aBranchTx.getTxId()));
				}
			}
			// blanket catch throwable because there's no way to know with certainty what may occur, 
			// assume the worst case scenario
			catch (Throwable t) {
				// A failure while reading the branch or its policy also counts as an error.
				aErrors.add(format("The branch transaction <%s> was not rolled back, and the transaction policy could not be determined.  Sufficient information does not exist in the transaction log to recover the state of the resource, manual resolution is required.", aBranchTx.getTxId()));
			}
		}

		if (!aErrors.isEmpty()) {
			// The master's id comes first, followed by the branch errors one per line; two failing
			// branches give two trailing lines.
			throw new RecoveryException(RecoveryError.fatal(format("The transaction <%s> was found to be in need of recovery.  A commit " +
																				  "was initiated but neither prepare or rollback was successful.  " +
																				  "The following errors were found in the branch transactions:\n%s", theTx.getTxId(), Joiner.on("\n").join(aErrors))));
		}

		// No branch was left dirty, so the transaction counts as rolled back without doing any
		// work.
		return RecoverySuccess.Rolledback;
	}

	/**
	 * Returns true for a master with no branches, and stops at the first unprepared branch.
	 */
	private boolean allPrepared(final MasterTx theTx) {
		for (BranchTx aBranchTx : branches(theTx)) {
			if (!aBranchTx.isPrepared()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Failures of the rollback itself become a TxFatal RecoveryException, which replaces whatever
	 * error the caller was about to throw.
	 */
	private void forceRollback(final Transaction theTx) throws RecoveryException {
		try {
			theTx.rollback();
		}
		catch (IllegalTransactionStateException e) {
			throw new RecoveryException(RecoveryError.fatal(String.format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be" +
																						"re-attempted and must be resolved manually.  The error message was: %s",
																					e.getMessage())),
												 e);
		}
		catch (FatalException e) {
			throw new RecoveryException(RecoveryError.fatal(String.format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be" +
																						"re-attempted and must be resolved manually.  The error message was: %s",
																					e.getMessage())),
												 e);
		}
	}

	/**
	 * This is a lazy view. Each iteration looks up every branch id in mLog again, unwraps the
	 * result with get() and casts it to BranchTx, so callers that iterate several times repeat
	 * these lookups.
	 */
	private Iterable<BranchTx> branches(final MasterTx theTx) {
		return transform(theTx.getBranches(), new Function<Long, BranchTx>() {
			@Override
			public BranchTx apply(final Long theId) {
				return (BranchTx) mLog.get(theId).get();
			}
		});
	}

	private static final Predicate<BranchTx> BRANCH_COMMITTED = new Predicate<BranchTx>() {
		@Override
		public boolean apply(final BranchTx theBranchTx) {
			return theBranchTx.isCommitted();
		}
	};

	private static final Predicate<BranchTx> BRANCH_ROLLEDBACK = new Predicate<BranchTx>() {
		@Override
		public boolean apply(final BranchTx theBranchTx) {
			return theBranchTx.isRolledBack();
		}
	};

	private static final Predicate<BranchTx> BRANCH_PREPARED = new Predicate<BranchTx>() {
		@Override
		public boolean apply(final BranchTx theBranchTx) {
			return theBranchTx.isPrepared();
		}
	};

	/**
	 * This is an instance field because it reads mContext and mRollbackFailurePolicy, which are
	 * read on each apply after the constructor has set them. The resource's own policy wins, and
	 * the recovery-wide policy fills in when the context has none. Example: resource policy Ignore
	 * gives false; no resource policy with the MustRollback default gives true.
	 */
	private final Predicate<BranchTx> BRANCH_DIRTY_WITHOUT_ROLLBACK = new Predicate<BranchTx>() {
		@Override
		public boolean apply(final BranchTx theBranchTx) {
			return (mContext
					  .getRollbackPolicyForResource(theBranchTx.getResourceId())
					  .or(mRollbackFailurePolicy) == RollbackFailurePolicy.MustRollback);
		}
	};

	private final Predicate<BranchTx> HAS_ALL_CHANGES = new Predicate<BranchTx>() {
		@Override
		public boolean apply(final BranchTx theBranchTx) {
			return theBranchTx.hasAllChanges();
		}
	};

	/**
	 * Configure the policies on the returned builder, then call recover.
	 */
	public static RecoveryBuilder initiate() {
		return new RecoveryBuilder();
	}

	public final static class RecoveryBuilder {
		/**
		 * By default a failed commit is undone rather than retried, and a branch counts as needing
		 * rollback unless its resource says otherwise.
		 */
		private CommitFailurePolicy mCommitFailurePolicy = CommitFailurePolicy.RollbackCommit;
		private RollbackFailurePolicy mRollbackFailurePolicy = RollbackFailurePolicy.MustRollback;

		/**
		 * The last value set wins; null is passed through without a check.
		 */
		public RecoveryBuilder withCommitFailurePolicy(final CommitFailurePolicy thePolicy) {
			mCommitFailurePolicy = thePolicy;
			return this;
		}

		public RecoveryBuilder withRollbackFailurePoliciy(final RollbackFailurePolicy thePolicy) {
			mRollbackFailurePolicy = thePolicy;
			return this;
		}

		/**
		 * Each call builds a new Recovery, so one builder can run recovery over several logs with
		 * the same policies.
		 */
		public RecoveryResult recover(final LogicalLog theLog, final RecoveryContext theContext) {
			return new Recovery(theLog, theContext, mCommitFailurePolicy, mRollbackFailurePolicy).recover();
		}
	}
}
