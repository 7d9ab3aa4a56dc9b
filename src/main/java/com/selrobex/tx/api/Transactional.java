package com.selrobex.tx.api;

/**
 * Represents the ability to participate in collaborative transactional work with other resources.
 *
 */
public interface Transactional {

	/**
	 * Joins the provided transaction to perform work against the resource.
	 * @param theTx the transaction to join
	 * @throws FatalException something went irrecoverably wrong with the transaction
	 * @throws HeuristicRollbackException
	 * @throws IllegalTransactionStateException the transaction is in an illegal state, such as being closed or done
	 * @throws ResourceTransactionException something went wrong with sending the transaction to the resource
	 */
	void join(final Transaction theTx) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException;
}
