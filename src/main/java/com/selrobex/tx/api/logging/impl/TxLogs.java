package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLog;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogBuilder;
import com.selrobex.tx.api.logging.impl.memory.MemTxLog;
import com.google.common.collect.ImmutableCollection;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

/**
 * Utility class for creating a wide variety of log instances
 */
public final class TxLogs {
	private TxLogs() {
		throw new AssertionError();
	}

	/**
	 * Return a log that does nothing when appending to it
	 *
	 * @return the no-op transaction log
	 */
	public static TxLog noOp() {
		return new NoOpTxLog();
	}

	/**
	 * Return a log implemented in memory.
	 *
	 * @return the in memory transaction log
	 */
	public static MemTxLog memory() {
		return new MemTxLog();
	}

	/**
	 * Return an async appending transaction log
	 * @param theLog the source transaction log
	 *
	 * @return the async transaction log
	 */
	public static TxLog async(final TxLog theLog) throws IOException {
		if (theLog instanceof AsyncTxLog) {
			return theLog;
		}
		else {
			return new AsyncTxLog(theLog);
		}
	}

	/**
	 * Create a disk-based transaction log
	 *
	 * @param theFile the file to write log records to
	 * @return the transaction log
	 * @throws java.io.IOException if there is an error writing the records to disk
	 */
	public static DiskTxLog disk(final File theFile) throws IOException {
		return new DiskTxLogBuilder().build(theFile);
	}

	/**
	 * Return a new DiskTxLog builder instance
	 *
	 * @return the disk transaction log builder
	 */
	public static DiskTxLogBuilder buildDiskLog() {
		return new DiskTxLogBuilder();
	}

	/**
	 * Return a handler which doesn't do anything and instead throws everything out
	 *
	 * @return the no-op log
	 */
	public static LogHandler noOpHandler() {
		return new LogHandler() {
			@Override
			public void handleRecord(final TxLogRecord theLogRecord) {

			}
		};
	}

	/**
	 * Return a handler which writes the string form of each record to the passed in output stream.
	 *
	 * @param theStream the stream to write the log records
	 * @return the log handler to do the writing
	 */
	public static LogHandler outputHandler(final PrintWriter theStream) {
		return new LogHandler() {
			@Override
			public void handleRecord(final TxLogRecord theLogRecord) {
				theStream.println(theLogRecord.toString());
				theStream.flush();
			}
		};
	}

	/**
	 * Return a TxLogRecord collection handler
	 *
	 * @param theCollection the collection to place the records
	 *
	 * @return the handler which will write the records to the collection
	 */
	public static <T extends Collection<TxLogRecord>> CollectionLogHandler<T> collectingHandler(final ImmutableCollection.Builder<TxLogRecord> theCollection) {
		return new CollectionLogHandler<T>(theCollection);
	}

	/**
	 * A handler which collects records to an in-memory collection.
	 */
	public static class CollectionLogHandler<T extends Collection<TxLogRecord>> implements LogHandler {
		/**
		 * The collection of records
		 */
        private final ImmutableCollection.Builder<TxLogRecord> mBuilder;

		/**
		 * Create the handler
		 */
		private CollectionLogHandler(final ImmutableCollection.Builder<TxLogRecord> theBuilder) {
			mBuilder = theBuilder;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleRecord(final TxLogRecord theLogRecord) {
			mBuilder.add(theLogRecord);
		}

		/**
		 * Return the collected records
		 *
		 * @return the records collected thus far.
		 */
		public T get() {

            return (T) mBuilder.build();

		}
	}
}
