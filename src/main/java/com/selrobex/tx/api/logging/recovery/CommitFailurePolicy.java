package com.selrobex.tx.api.logging.recovery;

/**
 * <p>
 * Policy controlling how to behave in the event of a commit failure
 * </p>
 */
public enum CommitFailurePolicy {
    /**
     * Keep trying to commit the given transaction
     */
    RetryCommit,
    /**
     * Roll back the transaction
     */
    RollbackCommit
}
