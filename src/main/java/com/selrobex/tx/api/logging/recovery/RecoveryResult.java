package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.logging.IncompleteLogException;
import com.selrobex.tx.api.logging.LogicalLog;
import com.selrobex.tx.api.logging.LogicalLog.MasterTx;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

/**
 * Outcome of one recovery run: per-transaction successes and errors, plus a log holding only the
 * transactions that failed.
 */
public final class RecoveryResult {

	private final Map<LogicalLog.MasterTx, RecoveryError> mFailures;
	private final Map<LogicalLog.MasterTx, RecoverySuccess> mSuccess;
	private final LogicalLog mUnrecovered;

	private RecoveryResult(final Map<LogicalLog.MasterTx, RecoverySuccess> theSuccess, final Map<LogicalLog.MasterTx, RecoveryError> theErrors, final LogicalLog theUnrecoveredLog) {
		Preconditions.checkNotNull(theSuccess);
		Preconditions.checkNotNull(theErrors);
		Preconditions.checkNotNull(theUnrecoveredLog);

		mSuccess = theSuccess;
		mFailures = theErrors;
		mUnrecovered = theUnrecoveredLog;
	}

	/**
	 * Returns how the given transaction was recovered
	 *
	 * @param theId id of the transaction in question
	 * @return optional containing the outcome if the recovery succeeded
	 */
	public Optional<RecoverySuccess> getSuccess(final UUID theId) {
		// The maps are keyed by MasterTx, so a lookup by UUID scans the entries and compares ids.
		for (Map.Entry<MasterTx, RecoverySuccess> aEntry : mSuccess.entrySet()) {
			if (aEntry.getKey().getId().equals(theId)) {
				return Optional.of(aEntry.getValue());
			}
		}
		return Optional.absent();
	}

	/**
	 * True when nothing failed, including when the log held no recoverable transactions.
	 */
	public boolean isSuccess() {
		return mFailures.isEmpty();
	}

	/**
	 * Returns the log with any failed transactions still in it, useful for manual recovery
	 *
	 * @return log with all failed recoveries
	 */
	public LogicalLog getLog() {
		return mUnrecovered;
	}

	/**
	 * Returns the recovery failure for the given transaction
	 *
	 * @param theId id of the transaction in question
	 * @return optional containing the cause if the recovery failed
	 */
	public Optional<RecoveryError> getCause(final UUID theId) {
		for (Map.Entry<MasterTx, RecoveryError> aEntry : mFailures.entrySet()) {
			if (aEntry.getKey().getId().equals(theId)) {
				return Optional.of(aEntry.getValue());
			}
		}
		return Optional.absent();
	}

	static RecoveryResult recoverySuccessful(Map<LogicalLog.MasterTx, RecoverySuccess> theSuccess) {
		try {
			// A successful run leaves nothing to recover, so its log is empty. Building an empty
			// log is not expected to throw.
			return new RecoveryResult(theSuccess, Maps.<MasterTx, RecoveryError>newHashMap(), LogicalLog.builder().build());
		}
		catch (IncompleteLogException e) {
			throw new AssertionError();
		}
	}

	static RecoveryResult recoveryFailure(final Map<LogicalLog.MasterTx, RecoverySuccess> theSuccess,
														   Map<MasterTx, RecoveryError> theFailures,
														   LogicalLog theLog) {

		return new RecoveryResult(theSuccess,
										 theFailures,
										 theLog.subset(Iterables.transform(theFailures.keySet(), new Function<LogicalLog.MasterTx, UUID>() {
											 @Override
											 public UUID apply(final LogicalLog.MasterTx theMasterTx) {
												 return theMasterTx.getId();
											 }
										 })));
	}
}
