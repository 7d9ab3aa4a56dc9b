package com.selrobex.tx.api;

import com.selrobex.common.base.Closeable;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * <p>The transaction manager performs all of the lifecycle management for creating and managing transactions.  The manager must
 * implement a close method, so that it may release any underlying resources.</p>
 *
 */
public interface TransactionManager extends Closeable {

	/**
	 * Registers a new transaction with the specified id.
	 * @param theId the id of the transaction
	 * @return the transaction for the id
	 */
	public Transaction create(UUID theId);

	/**
	 * Returns the current transaction for the thread.
	 * @return this thread's transaction
	 */
	public Transaction getTransaction();

	/**
	 * Attempts to retrieve the {@link Transaction} associated with the provided id.
	 * @param theId the unique identifier for the transaction to be retrieved.
	 * @return the transaction specified by the id.
	 */
	public Transaction getTransaction(UUID theId) throws UnknownTransactionException;

	/**
	 * <p>Closes the transaction manager which potentially also consists of releasing various resources.</p>
	 * @throws Exception if there was an error.
	 */
	public void close() throws Exception;

	/**
	 * Set the maximum amount of time that a transaction can last before it is automatically closed
	 * @param theTimeout the amount of time to stay open
	 * @param theUnit the units of the time
	 */
	public void setTransactionTimeout(long theTimeout, TimeUnit theUnit);

}
