package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.UnknownTransactionException;
import com.selrobex.tx.api.logging.TxLog;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * <p>Creates {@link DefaultTransaction}s over one log and keeps them until they are closed. The log is the caller's and
 * stays open.</p>
 */
public final class DefaultTransactionManager implements TransactionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTransactionManager.class);

	private final TxLog mLog;

	private final TransactionStatusFactory mStatusFactory;

	/**
	 * The open transactions by id
	 */
	private final Map<UUID, DefaultTransaction> mTransactions = Maps.newConcurrentMap();

	/**
	 * The last transaction of each thread
	 */
	private final ThreadLocal<DefaultTransaction> mCurrent = new ThreadLocal<DefaultTransaction>();

	/**
	 * Closes the transactions whose timeout is up; its daemon thread starts with the first timeout
	 */
	private final ScheduledExecutorService mTimeouts = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true)
	                                                                                                                        .setNameFormat("tx-timeout-%d")
	                                                                                                                        .build());

	/**
	 * The timeout in milliseconds of the transactions created from now on, none when 0 or less
	 */
	private volatile long mTimeoutMs = 0;

	/**
	 * Unregisters a transaction when it closes
	 */
	private final Predicate<Transaction> mCloseCallback = new Predicate<Transaction>() {
		@Override
		public boolean apply(final Transaction theTx) {
			return mTransactions.remove(theTx.getId(), theTx);
		}
	};

	public DefaultTransactionManager(final TxLog theLog, final TransactionStatusFactory theStatusFactory) {
		mLog = checkNotNull(theLog, "Transaction log cannot be null");
		mStatusFactory = checkNotNull(theStatusFactory, "Transaction status factory cannot be null");
	}

	@Override
	public Transaction create(final UUID theId) {
		return register(mStatusFactory.create(theId));
	}

	@Override
	public Transaction getTransaction() {
		DefaultTransaction aTx = mCurrent.get();
		if (aTx == null || mTransactions.get(aTx.getId()) != aTx) {
			aTx = register(mStatusFactory.create());
			mCurrent.set(aTx);
		}
		return aTx;
	}

	@Override
	public Transaction getTransaction(final UUID theId) throws UnknownTransactionException {
		final DefaultTransaction aTx = mTransactions.get(theId);
		if (aTx == null) {
			throw new UnknownTransactionException("Unknown transaction: " + theId);
		}
		return aTx;
	}

	@Override
	public void setTransactionTimeout(final long theTimeout, final TimeUnit theUnit) {
		mTimeoutMs = theUnit.toMillis(theTimeout);
	}

	/**
	 * Closes every transaction still open, rolling back the active ones, and stops the timeout thread.
	 */
	@Override
	public void close() throws Exception {
		mTimeouts.shutdownNow();
		for (DefaultTransaction aTx : ImmutableList.copyOf(mTransactions.values())) {
			close(aTx);
		}
	}

	private DefaultTransaction register(final TransactionStatus theStatus) {
		final DefaultTransaction aTx = new DefaultTransaction(mCloseCallback, mLog, theStatus);
		mTransactions.put(aTx.getId(), aTx);

		final long aTimeoutMs = mTimeoutMs;
		if (aTimeoutMs > 0) {
			mTimeouts.schedule(() -> {
				try {
					if (mTransactions.get(aTx.getId()) == aTx) {
						close(aTx);
					}
				}
				catch (Exception e) {
					LOGGER.warn("Could not close {} after its timeout", aTx, e);
				}
			}, aTimeoutMs, TimeUnit.MILLISECONDS);
		}
		return aTx;
	}

	private void close(final DefaultTransaction theTx) throws Exception {
		mTransactions.remove(theTx.getId(), theTx);
		theTx.close();
	}
}
