package com.selrobex.tx.api;

/**
 * <p>Thrown when one of the resources has decided to rollback it's part of the transaction.</p>
 *
 */
public final class HeuristicRollbackException extends Exception {

	/**
	 * Declared by Transaction.join, prepare and commit, and by Transactional.join.
	 */
	public HeuristicRollbackException(final String theMsg) {
		super(theMsg);
	}

	public HeuristicRollbackException(final String theMsg, final Throwable theCause) {
		super(theMsg, theCause);
	}
}
