package com.selrobex.tx.api;

import java.util.UUID;

/**
 * A set of methods for dealing with (X/Open) transactions and transactional resources.  All transactional interactions start with a call to {@link
 * #begin()}.
 *
 */
public interface Transaction {

	/**
	 * Returns the id of this transaction
	 * @return the id
	 */
	public UUID getId();

	/**
	 * Current lifecycle state. IllegalTransactionStateException reports the expected and found
	 * values of this type when an operation is called in the wrong state.
	 */
	public TxState getState();

	/**
	 * Joins the provided operation to the transaction.
	 * @param theTxOp
	 * @throws IllegalTransactionStateException - thrown when the transaction is in an illegal state.
	 * @throws FatalException
	 * @throws HeuristicRollbackException
	 */
	void join(final ResourceTransaction theTxOp) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException;

	/**
	 * Starts the transaction
	 * @throws IllegalTransactionStateException
	 * @throws FatalException
	 */
	void begin() throws IllegalTransactionStateException, FatalException;

	/**
	 * Prepares the transactions for commit.
	 * @throws IllegalTransactionStateException - thrown when the transaction is in an invalid state
	 * @throws HeuristicRollbackException - thrown when one of the JoinedTransactions has decided to ignore any further processing, and roll back.
	 * @throws FatalException - Thrown when the transaction enters an irrecoverable error state.  Further operations may fail as well.
	 *
	 */
	void prepare() throws IllegalTransactionStateException, HeuristicRollbackException, FatalException;

	/**
	 * Commits the transactions
	 * @throws IllegalTransactionStateException
	 * @throws HeuristicRollbackException
	 * @throws HeuristicMixedException
	 * @throws FatalException
	 */
	void commit() throws IllegalTransactionStateException, HeuristicRollbackException, HeuristicMixedException, FatalException;

	/**
	 * Rollsback the transactions
	 * @throws IllegalTransactionStateException
	 * @throws FatalException
	 */
	void rollback() throws IllegalTransactionStateException, FatalException;

	/**
	 * Registers the specified object for receiving events about the transactional actions.
	 * @param theObj the object receiving events
	 */
	void register(final Object theObj);
}
