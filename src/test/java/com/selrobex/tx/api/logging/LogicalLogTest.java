package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.HeuristicMixedException;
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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LogicalLogTest {

	private final MemTxLog mLog = TxLogs.memory();

	private final KeyValueStore mFirst = new KeyValueStore("first");

	private final KeyValueStore mSecond = new KeyValueStore("second");

	private Transaction mCommitted;

	private Transaction mInDoubt;

	@Before
	public void setUp() throws Exception {
		final DefaultTransactionManager aManager = new DefaultTransactionManager(mLog, DefaultTransactionStatus.FACTORY);
		mCommitted = aManager.getTransaction();
		mCommitted.begin();
		mCommitted.join(mFirst.begin().put("z", "0"));
		mCommitted.commit();

		mSecond.mFailure = KeyValueStore.Failure.CommitThrows;
		mInDoubt = aManager.getTransaction();
		mInDoubt.begin();
		mInDoubt.join(mFirst.begin().put("a", "1"));
		mInDoubt.join(mSecond.begin().put("b", "2"));
		try {
			mInDoubt.commit();
			fail();
		}
		catch (HeuristicMixedException e) {
			// left in doubt
		}

		final Transaction aRolledBack = aManager.getTransaction();
		aRolledBack.begin();
		aRolledBack.join(mFirst.begin().put("c", "3"));
		aRolledBack.rollback();
	}

	private LogicalLog build() throws Exception {
		final LogicalLog.Builder aBuilder = LogicalLog.builder();
		new MemTxLogReader(mLog).read(null, aBuilder);
		return aBuilder.build();
	}

	@Test
	public void onlyTheInDoubtTransactionIsRecoverable() throws Exception {
		final LogicalLog aLog = build();

		assertEquals(1, aLog.getRecoverableTransactions().size());
		final LogicalLog.MasterTx aTx = aLog.getRecoverableTransactions().get(0);
		assertEquals(mInDoubt.getId(), aTx.getId());
		assertSame(aTx, aLog.get(aTx.getTxId()).get());
		assertTrue(aTx.isCommitInitiated());
		assertTrue(aTx.isPrepared());
		assertTrue(aTx.isRolledBack());
		assertEquals(2, aTx.getBranches().size());

		final LogicalLog.BranchTx aFirst = (LogicalLog.BranchTx) aLog.get(aTx.getBranches().get(0)).get();
		assertArrayEquals(mFirst.getId(), aFirst.getResourceId());
		assertEquals("a=1", aFirst.getChanges().get(0).getData());
		assertTrue(aFirst.hasAllChanges() && aFirst.isPrepared() && aFirst.isCommitted());
		assertFalse(aFirst.isRolledBack());

		final LogicalLog.BranchTx aSecond = (LogicalLog.BranchTx) aLog.get(aTx.getBranches().get(1)).get();
		assertEquals("b=2", aSecond.getChanges().get(0).getData());
		assertTrue(aSecond.hasAllChanges() && aSecond.isPrepared() && aSecond.isRolledBack());
		assertFalse(aSecond.isCommitted());

		assertFalse(aLog.get(-1).isPresent());
	}

	@Test
	public void aSubsetHoldsTheNamedTransactionsAndTheirBranchesAlone() throws Exception {
		final LogicalLog aLog = build();
		final LogicalLog.MasterTx aTx = aLog.getRecoverableTransactions().get(0);

		final LogicalLog aInDoubt = aLog.subset(ImmutableList.of(mInDoubt.getId()));
		assertEquals(ImmutableList.of(aTx), aInDoubt.getRecoverableTransactions());
		assertTrue(aInDoubt.get(aTx.getBranches().get(1)).isPresent());

		final LogicalLog aCommitted = aLog.subset(ImmutableList.of(mCommitted.getId()));
		assertTrue(aCommitted.getRecoverableTransactions().isEmpty());
		assertFalse(aCommitted.get(aTx.getTxId()).isPresent());
		assertFalse(aCommitted.get(aTx.getBranches().get(0)).isPresent());
	}

	@Test
	public void aLogMissingATransactionsStartIsIncomplete() throws Exception {
		final long aTxId = mLog.removeFirst().getTxId();
		try {
			build();
			fail();
		}
		catch (IncompleteLogException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(" " + aTxId + ","));
		}
		assertTrue(LogicalLog.builder().build().getRecoverableTransactions().isEmpty());
	}
}
