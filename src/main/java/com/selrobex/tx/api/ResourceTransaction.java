package com.selrobex.tx.api;

import com.selrobex.common.base.Closeable;
import com.selrobex.tx.api.logging.TxLog;

import java.io.IOException;

/**
 * Represents a transaction against a resource
 *
 */
public interface ResourceTransaction extends Closeable {

	public static final byte[] META_TRANSACTION = new byte[]{5};

	/**
	 * Identifies the target resource as raw bytes. BaseResourceTransaction returns the array it
	 * was built with, not a copy.
	 */
	public byte[] getResourceId();

	/**
	 * Returns the internal id of this transaction
	 * @return the internal id
	 */
	public long getId();

	/**
	 * Called during the prepare stage of a transaction.
	 *
	 * @param theLog the transaction log to write out any transactional data
	 * @return the response to use for indicating success or failure
	 */
	public PrepareResult prepare(TxLog theLog) throws ResourceTransactionException, IOException;

	/**
	 * Called during the commit stage of a transaction, after a successful prepare.
	 *
	 * @param theLog the transaction log to write out any transactional data
	 */
	public void commit(final TxLog theLog) throws ResourceTransactionException, IOException;

	/**
	 * Rollback the changes made to the resource.
	 * @param theLog the transaction log to write out any transactional data
	 */
	public void rollback(final TxLog theLog) throws ResourceTransactionException, IOException;

	/**
	 * Registers the specified object for receiving events about the transactional actions.
	 * @param theObj the object receiving events
	 */
	void register(Object theObj);

	/**
	 * Closes the transaction, releasing any held resources.
	 */
	void close();
}
