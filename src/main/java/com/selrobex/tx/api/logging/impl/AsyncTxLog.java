package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A log that appends to another on one background thread, in the order the records were given.
 */
final class AsyncTxLog implements TxLog {

	private final TxLog mLog;

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true)
	                                                                                                     .setNameFormat("async-tx-log-%d")
	                                                                                                     .build());

	/**
	 * The first failure of a queued append or clear since the last flush; only used on the background thread.
	 */
	private IOException mFailure;

	AsyncTxLog(final TxLog theLog) {
		mLog = theLog;
	}

	@Override
	public TxLog append(final TxLogRecord theRecord) {
		mExecutor.execute(() -> run(() -> mLog.append(theRecord)));
		return this;
	}

	@Override
	public void clear() {
		mExecutor.execute(() -> run(() -> {
			mLog.clear();
			return null;
		}));
	}

	/**
	 * Waits for the queued appends, rethrows the first IOException they met, then flushes the wrapped log.
	 */
	@Override
	public void flush() throws IOException {
		await(() -> {
			final IOException aFailure = mFailure;
			mFailure = null;
			if (aFailure != null) {
				throw aFailure;
			}
			mLog.flush();
			return null;
		});
	}

	/**
	 * Flushes, then closes the wrapped log even if the flush failed; a second close does nothing.
	 */
	@Override
	public void close() throws IOException {
		if (mExecutor.isShutdown()) {
			return;
		}
		try {
			flush();
		}
		finally {
			try {
				await(() -> {
					mLog.close();
					return null;
				});
			}
			finally {
				mExecutor.shutdown();
			}
		}
	}

	private void run(final Callable<?> theWork) {
		try {
			theWork.call();
		}
		catch (Exception e) {
			if (mFailure == null) {
				mFailure = e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}

	private void await(final Callable<Void> theWork) throws IOException {
		try {
			mExecutor.submit(theWork).get();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for the log");
		}
		catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
			throw Throwables.propagate(e.getCause());
		}
	}
}
