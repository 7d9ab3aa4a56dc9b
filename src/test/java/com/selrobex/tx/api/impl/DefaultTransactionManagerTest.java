package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.KeyValueStore;
import com.selrobex.tx.api.ResourceTransactions;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.Transactions;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.UnknownTransactionException;
import com.selrobex.tx.api.event.ResourceTransactionEvent;
import com.selrobex.tx.api.event.TransactionDataEvent;
import com.selrobex.tx.api.event.TransactionEvent;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.memory.MemTxLog;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static com.selrobex.tx.api.KeyValueStore.Failure;
import static com.selrobex.tx.api.logging.TxLogRecord.RecordType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Drives DefaultTransactionManager over a fresh in-memory log with two KeyValueStore participants
 * and checks the transaction state, each store's call order and values, and the log's record
 * types. The begin helper joins one put to each store, first then second, which is what the
 * commit-failure tests rely on to tell the first participant from a later one. Further tests cover
 * explicit prepare, rollback, timeout, closing the manager, lookup by id or thread, and the events
 * listeners receive for commit and rollback.
 */
public class DefaultTransactionManagerTest {

	/**
	 * Rebuilt before each test, so the record list in the commit test holds only that test's
	 * records.
	 */
	private MemTxLog mLog;

	private DefaultTransactionManager mManager;

	/**
	 * JUnit creates a new test instance per test method, so each test starts with empty stores and
	 * Failure.None.
	 */
	private final KeyValueStore mFirst = new KeyValueStore("first");

	private final KeyValueStore mSecond = new KeyValueStore("second");

	@Before
	public void setUp() {
		mLog = TxLogs.memory();
		mManager = new DefaultTransactionManager(mLog, DefaultTransactionStatus.FACTORY);
	}

	/**
	 * Joins first a=1 and then b=2, in that order; the failure tests depend on first being the
	 * earlier participant.
	 */
	private Transaction begin(final Transaction theTx) throws Exception {
		theTx.begin();
		theTx.join(mFirst.begin().put("a", "1"));
		theTx.join(mSecond.begin().put("b", "2"));
		return theTx;
	}

	@Test
	public void commitPreparesAndCommitsEveryParticipantAndLogsIt() throws Exception {
		final Transaction aTx = begin(mManager.getTransaction());
		aTx.commit();

		assertEquals(TxState.Committed, aTx.getState());
		assertEquals(Arrays.asList("prepare", "commit"), mFirst.mCalls);
		assertEquals(Arrays.asList("prepare", "commit"), mSecond.mCalls);
		assertEquals(ImmutableMap.of("b", "2"), mSecond.mValues);

		final List<TxLogRecord.RecordType> aTypes = Lists.newArrayList();
		for (TxLogRecord aRecord : mLog) {
			aTypes.add(aRecord.getType());
		}
		// assertEquals compares the lists element by element, so both the count and the order of
		// every record type are fixed here.
		assertEquals(Arrays.asList(Started, Join, Join, Commit, Prepared, Update, DataComplete, Prepared, Update, DataComplete, Prepared,
		                           Commit, Commit, Complete, Done), aTypes);
	}

	@Test
	public void failedOrThrowingPrepareRollsEveryParticipantBack() throws Exception {
		// Runs twice on the same manager and stores; only mFirst.mCalls is cleared, because only
		// it is checked, and mFirst.mValues stays empty since nothing commits.
		for (Failure aFailure : Arrays.asList(Failure.PrepareFails, Failure.PrepareThrows)) {
			mFirst.mCalls.clear();
			mSecond.mFailure = aFailure;
			final Transaction aTx = begin(mManager.getTransaction());
			try {
				aTx.commit();
				fail("prepare " + aFailure + " must roll back");
			}
			catch (HeuristicRollbackException e) {
				assertEquals(TxState.Rolledback, aTx.getState());
				// The first store was prepared before the second failed its prepare, then rolled
				// back without ever being committed.
				assertEquals(Arrays.asList("prepare", "rollback"), mFirst.mCalls);
				assertTrue(mFirst.mValues.isEmpty());
			}
		}
	}

	@Test
	public void commitFailureOnTheFirstParticipantRollsBack() throws Exception {
		// The first participant throws on commit before anything is committed, so the whole
		// transaction rolls back and the second store never sees a commit.
		mFirst.mFailure = Failure.CommitThrows;
		final Transaction aTx = begin(mManager.getTransaction());
		try {
			aTx.commit();
			fail();
		}
		catch (HeuristicRollbackException e) {
			assertEquals(TxState.Rolledback, aTx.getState());
			assertEquals(Arrays.asList("prepare", "rollback"), mSecond.mCalls);
		}
	}

	@Test
	public void commitFailureOnALaterParticipantIsMixed() throws Exception {
		// Here the first store commits a=1 before the second throws, so the outcome is
		// HeuristicMixedException and state Unknown rather than a rollback.
		mSecond.mFailure = Failure.CommitThrows;
		final Transaction aTx = begin(mManager.getTransaction());
		try {
			aTx.commit();
			fail();
		}
		catch (HeuristicMixedException e) {
			assertEquals(TxState.Unknown, aTx.getState());
			assertEquals(ImmutableMap.of("a", "1"), mFirst.mValues);
			// The second store's commit ran, recording "commit" before throwing, and it was then
			// rolled back.
			assertEquals(Arrays.asList("prepare", "commit", "rollback"), mSecond.mCalls);
		}
	}

	@Test
	public void explicitPrepareThenCommit() throws Exception {
		final Transaction aTx = begin(mManager.getTransaction());
		// After an explicit prepare, commit does not prepare again: each store records one
		// "prepare".
		aTx.prepare();
		assertEquals(TxState.Prepared, aTx.getState());
		aTx.commit();
		assertEquals(TxState.Committed, aTx.getState());
		assertEquals(Arrays.asList("prepare", "commit"), mFirst.mCalls);
	}

	@Test
	public void rollbackRollsEveryParticipantBack() throws Exception {
		final Transaction aTx = begin(mManager.getTransaction());
		// Rolling back an unprepared transaction calls only rollback on each participant.
		aTx.rollback();
		assertEquals(TxState.Rolledback, aTx.getState());
		assertEquals(Arrays.asList("rollback"), mFirst.mCalls);
		assertEquals(Arrays.asList("rollback"), mSecond.mCalls);
	}

	@Test
	public void timeoutRollsBackAnActiveTransaction() throws Exception {
		// A 50 ms timeout; the loop polls every 10 ms while the transaction is Active, bounded at
		// 5 seconds so the test cannot hang if the timeout never fires.
		mManager.setTransactionTimeout(50, TimeUnit.MILLISECONDS);
		final Transaction aTx = begin(mManager.getTransaction());
		final long aEnd = System.currentTimeMillis() + 5000;
		while (aTx.getState() == TxState.Active && System.currentTimeMillis() < aEnd) {
			Thread.sleep(10);
		}
		assertEquals(TxState.Rolledback, aTx.getState());
		assertEquals(Arrays.asList("rollback"), mFirst.mCalls);
	}

	@Test
	public void closeRollsBackTheOpenTransactions() throws Exception {
		final UUID aId = UUID.randomUUID();
		// Three cases for close: a begun transaction with a participant, a transaction that is
		// never begun, and a prepared one.
		final Transaction aTx = mManager.create(aId);
		aTx.begin();
		aTx.join(mFirst.begin());
		final Transaction aUnstarted = mManager.getTransaction();
		final Transaction aPrepared = mManager.create(UUID.randomUUID());
		aPrepared.begin();
		aPrepared.join(mSecond.begin());
		aPrepared.prepare();

		// Closing rolls back the begun and prepared transactions, closes the unstarted one and
		// unregisters them.
		mManager.close();

		assertEquals(TxState.Rolledback, aTx.getState());
		assertEquals(TxState.Rolledback, aPrepared.getState());
		// The prepared store sees its earlier prepare followed by the rollback from close.
		assertEquals(Arrays.asList("prepare", "rollback"), mSecond.mCalls);
		assertEquals(TxState.Closed, aUnstarted.getState());
		try {
			mManager.getTransaction(aId);
			fail("a closed transaction is no longer registered");
		}
		catch (UnknownTransactionException e) {
			// expected
		}
	}

	@Test
	public void lookupFindsTheCreatedTransactionsOnly() throws Exception {
		final UUID aId = UUID.randomUUID();
		final Transaction aTx = mManager.create(aId);
		// A transaction created with an explicit id is found again by that id as the same
		// instance.
		assertSame(aTx, mManager.getTransaction(aId));

		final Transaction aCurrent = mManager.getTransaction();
		// Without an id, getTransaction keeps returning the same transaction, and that one is also
		// found by its own id.
		assertSame(aCurrent, mManager.getTransaction());
		assertSame(aCurrent, mManager.getTransaction(aCurrent.getId()));
		begin(aCurrent).commit();
		// Committing closes the current transaction, so the next getTransaction returns a new one.
		assertNotSame("the thread's last transaction was closed", aCurrent, mManager.getTransaction());

		try {
			// A random id matches no registered transaction and throws
			// UnknownTransactionException.
			mManager.getTransaction(UUID.randomUUID());
			fail();
		}
		catch (UnknownTransactionException e) {
			// expected
		}
	}

	/**
	 * Listener that records each event's simple class name, so the event order can be compared as
	 * strings.
	 */
	private static <T extends EventObject> Function<T, Void> collect(final List<String> theNames) {
		return new Function<T, Void>() {
			@Override
			public Void apply(final T theEvent) {
				theNames.add(theEvent.getClass().getSimpleName());
				return null;
			}
		};
	}

	@Test
	public void listenersReceiveTheEvents() throws Exception {
		final List<String> aEvents = Lists.newArrayList();
		final List<String> aResourceEvents = Lists.newArrayList();
		final List<Object> aData = Lists.newArrayList();

		final Transaction aTx = mManager.getTransaction();
		Transactions.listenFor(aTx, TransactionEvent.class, collect(aEvents));
		Transactions.listenFor(aTx, TransactionDataEvent.class, new Function<TransactionDataEvent, Void>() {
			@Override
			public Void apply(final TransactionDataEvent theEvent) {
				// Stores the payload of each data event, which for a KeyValueStore put is the
				// "key=value" string.
				aData.add(theEvent.getData().getData());
				return null;
			}
		});
		aTx.begin();
		final KeyValueStore.Tx aResourceTx = mFirst.begin();
		// The listener is attached before joining so it sees every event of this resource
		// transaction.
		ResourceTransactions.listenFor(aResourceTx, ResourceTransactionEvent.class, collect(aResourceEvents));
		aTx.join(aResourceTx);
		// The put comes after the join and still reaches the transaction's listeners as a
		// TransactionDataEvent.
		aResourceTx.put("a", "1");
		aTx.commit();

		// Full order of transaction events for a commit with one participant holding one change.
		assertEquals(Arrays.asList("TransactionBeginEvent", "TransactionJoinEvent", "TransactionDataEvent", "TransactionStartEvent",
		                           "TransactionPrepareEvent", "TransactionCommitEvent", "TransactionCompleteEvent", "TransactionCloseEvent"), aEvents);
		assertEquals(Arrays.<Object>asList("a=1"), aData);
		// The resource listener sees no prepare event, only data, commit and close.
		assertEquals(Arrays.asList("ResourceTransactionDataEvent", "ResourceTransactionCommitEvent", "ResourceTransactionCloseEvent"), aResourceEvents);

		aEvents.clear();
		aResourceEvents.clear();
		final Transaction aRolledBack = mManager.getTransaction();
		Transactions.listenFor(aRolledBack, TransactionEvent.class, collect(aEvents));
		aRolledBack.begin();
		final KeyValueStore.Tx aSecondTx = mSecond.begin();
		ResourceTransactions.listenFor(aSecondTx, ResourceTransactionEvent.class, collect(aResourceEvents));
		aRolledBack.join(aSecondTx);
		aRolledBack.rollback();

		// A rollback with no changes produces no data or prepare event.
		assertEquals(Arrays.asList("TransactionBeginEvent", "TransactionJoinEvent", "TransactionStartEvent", "TransactionRollbackEvent",
		                           "TransactionCompleteEvent", "TransactionCloseEvent"), aEvents);
		assertEquals(Arrays.asList("ResourceTransactionRollbackEvent", "ResourceTransactionCloseEvent"), aResourceEvents);
	}
}
