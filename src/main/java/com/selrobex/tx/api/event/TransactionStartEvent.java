/*
 * Event marking the start of a commit or a rollback; DefaultTransaction posts the commit form
 * before its prepare phase and the rollback form in rollback.
 */
package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Indicates when a transaction has started either its commit or its rollback process.
 */
public final class TransactionStartEvent extends TransactionEvent {

	private static enum Action {
		Commit,
		Rollback;
	}
	private final Action mAction;

	/**
	 * Private, so each instance comes from one of the two factories, which fix the action.
	 */
	private TransactionStartEvent(final Transaction theTx, final Action theAction) {
		super(theTx);
		mAction = theAction;
	}

	public static TransactionStartEvent commitStarted(final Transaction theTx) {
		return new TransactionStartEvent(theTx, Action.Commit);
	}

	public static TransactionStartEvent rollbackStart(final Transaction theTx) {
		return new TransactionStartEvent(theTx, Action.Rollback);
	}

	public boolean isCommitStart() {
		return mAction == Action.Commit;
	}

	public boolean isRollbackStart() {
		return mAction == Action.Rollback;
	}

	@Override
	public String toString() {
		// Any action other than Commit prints as Rollback, so a rollbackStart event gives "<tx>
		// starting Rollback".
		return String.format("%s starting %s", getSource(), isCommitStart() ? "Commit" : "Rollback");
	}
}
