package com.selrobex.tx.api.logging.recovery;

/**
 * Indicates what to do in the case where a transaction failed during the rollback.  By default, the recovery process
 * assumes that failing a rollback results in a transaction needing a rollback.
 */
public enum RollbackFailurePolicy {
	/**
	 * Any value other than MustRollback means the branch is not treated as needing its changes
	 * undone.
	 */
	Ignore,
	MustRollback
}
