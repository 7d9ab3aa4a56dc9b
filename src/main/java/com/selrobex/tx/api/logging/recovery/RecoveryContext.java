package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Optional;

/**
 * <p>The recovery context isolates the logic for how to recover specific resources,
 * assuming a given resource is backed by an XA resource of some kind.</p>
 */
public interface RecoveryContext {

	/**
	 * Returns whether the given resource exists in the context.
	 *
	 * @param theResourceId serialized id of the resource
	 * @return true if the resource exists in the context, false otherwise
	 */
	boolean hasResource(final byte[] theResourceId);

	/**
	 * Joins the given resource to the transaction.
	 *
	 * @param theResourceId serialized id of the resource
	 * @param theTx transaction the resource joins
	 * @throws RecoveryContextException
	 * @throws IllegalTransactionStateException
	 * @throws FatalException
	 * @throws HeuristicRollbackException
	 */
	void join(byte[] theResourceId, Transaction theTx)
			throws RecoveryContextException,
				   IllegalTransactionStateException,
				   FatalException,
				   HeuristicRollbackException;

	/**
	 * Gets the rollback policy for the given resource.
	 *
	 * @param theResourceId serialized id of the resource
	 * @return the rollback policy of the resource, if it has one
	 */
	Optional<RollbackFailurePolicy> getRollbackPolicyForResource(final byte[] theResourceId);

	/**
	 * Apply the given set of changes to the backing resource
	 *
	 * @param theResourceId resource to apply the changes to
	 * @param theChanges resource changes
	 * @throws RecoveryContextException thrown if there was an error redoing the transaction
	 */
	void redo(byte[] theResourceId, Iterable<TransactionData> theChanges) throws RecoveryContextException;

	/**
	 * Undo the given set of changes to the backing resources
	 *
	 * @param theResourceId resource to rollback the changes to
	 * @param theChanges changes to rollback
	 * @throws RecoveryContextException thrown if there was an error undoing the transaction
	 */
	void undo(byte[] theResourceId, Iterable<TransactionData> theChanges) throws RecoveryContextException;
}
