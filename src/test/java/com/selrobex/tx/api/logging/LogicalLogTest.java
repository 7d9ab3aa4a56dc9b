package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.KeyValueStore;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.memory.MemTxLog;
import com.selrobex.tx.api.logging.impl.memory.MemTxLogReader;
import com.google.common.collect.ImmutableList;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Builds a LogicalLog from the in-memory records of real transactions and checks which are
 * recoverable. setUp writes three: one committed, one left in doubt with the first store committed
 * and the second failing, and one rolled back. The tests check the in-doubt transaction's flags,
 * its two branches and their changes, subsets chosen by transaction id, and that a log missing a
 * transaction's first record is refused as incomplete.
 */
public class LogicalLogTest {

	private final MemTxLog mLog = TxLogs.memory();

	private final KeyValueStore mFirst = new KeyValueStore("first");

	private final KeyValueStore mSecond = new KeyValueStore("second");

	private Transaction mCommitted;

	private Transaction mInDoubt;

	/**
	 * Commits a transaction over the log, then leaves one in doubt: the first store commits its part, the second fails to
	 *
	 * @return the committed transaction and the one in doubt
	 */
	public static List<Transaction> commitThenLeaveInDoubt(final TxLog theLog, final KeyValueStore theFirst, final KeyValueStore theSecond) throws Exception {
		// Public and static so other tests can write the same history into their own log and
		// stores.
		final DefaultTransactionManager aManager = new DefaultTransactionManager(theLog, DefaultTransactionStatus.FACTORY);
		final Transaction aCommitted = aManager.getTransaction();
		aCommitted.begin();
		aCommitted.join(theFirst.begin().put("z", "0"));
		aCommitted.commit();

		// Makes the second store throw on commit, so the in-doubt commit ends with
		// HeuristicMixedException after the first store committed a=1.
		theSecond.mFailure = KeyValueStore.Failure.CommitThrows;
		final Transaction aInDoubt = aManager.getTransaction();
		aInDoubt.begin();
		aInDoubt.join(theFirst.begin().put("a", "1"));
		aInDoubt.join(theSecond.begin().put("b", "2"));
		try {
			aInDoubt.commit();
			fail();
		}
		catch (HeuristicMixedException e) {
			// left in doubt
		}
		// Restores normal commits so later transactions on these stores succeed.
		theSecond.mFailure = KeyValueStore.Failure.None;
		return ImmutableList.of(aCommitted, aInDoubt);
	}

	@Before
	public void setUp() throws Exception {
		final List<Transaction> aTransactions = commitThenLeaveInDoubt(mLog, mFirst, mSecond);
		mCommitted = aTransactions.get(0);
		mInDoubt = aTransactions.get(1);

		// A second manager writes into the same log, adding the records of a rolled-back
		// transaction.
		final Transaction aRolledBack = new DefaultTransactionManager(mLog, DefaultTransactionStatus.FACTORY).getTransaction();
		aRolledBack.begin();
		aRolledBack.join(mFirst.begin().put("c", "3"));
		aRolledBack.rollback();
	}

	private LogicalLog build() throws Exception {
		final LogicalLog.Builder aBuilder = LogicalLog.builder();
		// The reader replays each record of the memory log into the builder, which build then
		// turns into the logical view.
		new MemTxLogReader(mLog).read(null, aBuilder);
		return aBuilder.build();
	}

	@Test
	public void onlyTheInDoubtTransactionIsRecoverable() throws Exception {
		final LogicalLog aLog = build();

		// Of the three transactions only the in-doubt one is recoverable; the committed and
		// rolled-back ones are not.
		assertEquals(1, aLog.getRecoverableTransactions().size());
		final LogicalLog.MasterTx aTx = aLog.getRecoverableTransactions().get(0);
		assertEquals(mInDoubt.getId(), aTx.getId());
		assertSame(aTx, aLog.get(aTx.getTxId()).get());
		// The in-doubt master is marked both as commit-initiated and as rolled back.
		assertTrue(aTx.isCommitInitiated());
		assertTrue(aTx.isRolledBack());
		assertEquals(2, aTx.getBranches().size());

		// Branches are listed in join order, so index 0 is the first store's branch and index 1
		// the second's.
		final LogicalLog.BranchTx aFirst = (LogicalLog.BranchTx) aLog.get(aTx.getBranches().get(0)).get();
		assertArrayEquals(mFirst.getId(), aFirst.getResourceId());
		assertEquals("a=1", aFirst.getChanges().get(0).getData());
		assertTrue(aFirst.hasAllChanges() && aFirst.isPrepared() && aFirst.isCommitted());
		assertFalse(aFirst.isRolledBack());

		final LogicalLog.BranchTx aSecond = (LogicalLog.BranchTx) aLog.get(aTx.getBranches().get(1)).get();
		assertEquals("b=2", aSecond.getChanges().get(0).getData());
		// The second branch was prepared and then rolled back after its commit threw, so it is not
		// marked committed.
		assertTrue(aSecond.hasAllChanges() && aSecond.isPrepared() && aSecond.isRolledBack());
		assertFalse(aSecond.isCommitted());

		// An id with no transaction gives an absent result rather than throwing.
		assertFalse(aLog.get(-1).isPresent());
	}

	@Test
	public void aSubsetHoldsTheNamedTransactionsAndTheirBranchesAlone() throws Exception {
		final LogicalLog aLog = build();
		final LogicalLog.MasterTx aTx = aLog.getRecoverableTransactions().get(0);

		// A subset named by the master's id keeps the master and its branches.
		final LogicalLog aInDoubt = aLog.subset(ImmutableList.of(mInDoubt.getId()));
		assertEquals(ImmutableList.of(aTx), aInDoubt.getRecoverableTransactions());
		assertTrue(aInDoubt.get(aTx.getBranches().get(1)).isPresent());

		// A subset named by the committed transaction holds nothing recoverable and neither the
		// in-doubt master nor its branches.
		final LogicalLog aCommitted = aLog.subset(ImmutableList.of(mCommitted.getId()));
		assertTrue(aCommitted.getRecoverableTransactions().isEmpty());
		assertFalse(aCommitted.get(aTx.getTxId()).isPresent());
		assertFalse(aCommitted.get(aTx.getBranches().get(0)).isPresent());
	}

	@Test
	public void aLogMissingATransactionsStartIsIncomplete() throws Exception {
		// a commit before begin is refused, and the Done record it leaves is no unknown transaction
		try {
			// A commit before begin throws; the recoverable count stays at one, so the record it
			// leaves does not add a transaction.
			new DefaultTransactionManager(mLog, DefaultTransactionStatus.FACTORY).getTransaction().commit();
			fail();
		}
		catch (IllegalTransactionStateException e) {
			// expected
		}
		assertEquals(1, build().getRecoverableTransactions().size());

		// Drops the log's first record, the start of the transaction committed in setUp, so
		// building now fails and the message names its id between a space and a comma.
		final long aTxId = mLog.removeFirst().getTxId();
		try {
			build();
			fail();
		}
		catch (IncompleteLogException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(" " + aTxId + ","));
		}
		// A builder given no records builds a log with no recoverable transactions.
		assertTrue(LogicalLog.builder().build().getRecoverableTransactions().isEmpty());
	}
}
