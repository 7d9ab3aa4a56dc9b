package com.selrobex.tx.api.logging;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * A transaction log: records are appended in order, flushed, and the log closed when done.
 */
public interface TxLog extends Flushable, Closeable {

	/**
	 * Appends the record to the log
	 *
	 * @param theRecord the record
	 * @return this log
	 * @throws IOException if the record cannot be written
	 */
	TxLog append(TxLogRecord theRecord) throws IOException;

	/**
	 * Drops every record of the log
	 *
	 * @throws IOException if the log cannot be cleared
	 */
	void clear() throws IOException;
}
