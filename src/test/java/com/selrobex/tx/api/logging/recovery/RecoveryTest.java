/*
 * Tests that recovery replays a transaction log into key-value stores and settles each interrupted
 * transaction by the configured commit and rollback failure policies. setUp writes a disk log
 * holding one committed transaction and one left in doubt; each test reads that file, or an
 * in-memory log it builds, into a LogicalLog and passes it with a RecoveryContext to Recovery. The
 * two stores are fields shared by the context helpers, so assertions on their values and calls see
 * exactly what recovery applied or undid.
 */
package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.KeyValueStore;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.selrobex.tx.api.logging.LogicalLog;
import com.selrobex.tx.api.logging.LogicalLogTest;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogReader;
import com.selrobex.tx.api.logging.impl.memory.MemTxLog;
import com.selrobex.tx.api.logging.impl.memory.MemTxLogReader;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecoveryTest {

	@Rule
	public final TemporaryFolder mFolder = new TemporaryFolder();

	private final KeyValueStore mFirst = new KeyValueStore("first");

	private final KeyValueStore mSecond = new KeyValueStore("second");

	/**
	 * Redo replays a logged change on the store through apply; the store arrives untyped, so the
	 * cast ties these actions to KeyValueStore resources.
	 */
	private final DefaultRecoveryContext.RecoveryAction mRedo = (theStore, theChange) -> ((KeyValueStore) theStore).apply(theChange);

	private final DefaultRecoveryContext.RecoveryAction mUndo = (theStore, theChange) -> ((KeyValueStore) theStore).undo(theChange);

	private File mFile;

	/**
	 * Id of the second transaction that commitThenLeaveInDoubt returns, the one the log leaves
	 * unresolved.
	 */
	private UUID mInDoubt;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new file, so one test's recovery never sees another test's records.
		mFile = mFolder.newFile();
		final TxLog aLog = TxLogs.disk(mFile);
		mInDoubt = LogicalLogTest.commitThenLeaveInDoubt(aLog, mFirst, mSecond).get(1).getId();
		// Closing releases the log before read() opens the same file.
		aLog.close();
	}

	/**
	 * Reads the whole disk log anew on each call, so a test can recover the same records twice.
	 */
	private LogicalLog read() throws Exception {
		final LogicalLog.Builder aBuilder = LogicalLog.builder();
		DiskTxLogReader.read(mFile, aBuilder);
		return aBuilder.build();
	}

	/**
	 * A context that knows only one store, used to show recovery failing for a resource it cannot
	 * find.
	 */
	private RecoveryContext context(final KeyValueStore theStore) {
		return DefaultRecoveryContext.builder().addResource(theStore.getId(), Suppliers.ofInstance(theStore), mRedo, mUndo).build();
	}

	private RecoveryContext context() {
		return DefaultRecoveryContext.builder()
		                             .addResource(mFirst.getId(), Suppliers.ofInstance(mFirst), mRedo, mUndo)
		                             .addResource(mSecond.getId(), Suppliers.ofInstance(mSecond), mRedo, mUndo)
		                             .build();
	}

	@Test
	public void retryCommitRedoesWhatDidNotCommit() throws Exception {
		// RetryCommit finishes the in-doubt transaction by redoing its logged changes on both
		// stores.
		final RecoveryResult aResult = Recovery.initiate().withCommitFailurePolicy(CommitFailurePolicy.RetryCommit).recover(read(), context());

		assertTrue(aResult.isSuccess());
		assertEquals(RecoverySuccess.Committed, aResult.getSuccess(mInDoubt).get());
		// z=0 comes from the transaction committed in setUp; a=1 and b=2 are the redone in-doubt
		// changes.
		assertEquals(ImmutableMap.of("z", "0", "a", "1"), mFirst.mValues);
		assertEquals(ImmutableMap.of("b", "2"), mSecond.mValues);
		assertTrue(aResult.getLog().getRecoverableTransactions().isEmpty());
	}

	@Test
	public void rollbackCommitUndoesWhatDidCommit() throws Exception {
		// A composite of two single-store contexts must resolve resources the same way as one
		// context holding both.
		for (RecoveryContext aContext : new RecoveryContext[] { context(), new CompositeRecoveryContext(context(mFirst), context(mSecond)) }) {
			// Acts as the part of the in-doubt transaction that did commit, and resets that state
			// for the second loop pass.
			mFirst.mValues.put("a", "1");
			final RecoveryResult aResult = Recovery.initiate().withCommitFailurePolicy(CommitFailurePolicy.RollbackCommit).recover(read(), aContext);

			assertEquals(RecoverySuccess.Rolledback, aResult.getSuccess(mInDoubt).get());
			assertEquals(ImmutableMap.of("z", "0"), mFirst.mValues);
			assertTrue(mSecond.mValues.isEmpty());
		}
	}

	@Test
	public void aMissingResourceOrAFailingActionLeavesTheTransactionInTheLog() throws Exception {
		// Knows the second store, but its redo always throws, so recovery fails on the action
		// rather than the lookup.
		final RecoveryContext aFailingRedo = DefaultRecoveryContext.builder()
		                                                           .addResource(mSecond.getId(), Suppliers.ofInstance(mSecond), (theStore, theChange) -> {
			                                                           throw new ResourceTransactionException("cannot redo");
		                                                           }, mUndo)
		                                                           .build();
		// Both contexts must fail with code Context and leave the transaction recoverable in the
		// result's log, so a later recovery can retry it.
		for (RecoveryContext aContext : new RecoveryContext[] { context(mFirst), aFailingRedo }) {
			final RecoveryResult aResult = Recovery.initiate().withCommitFailurePolicy(CommitFailurePolicy.RetryCommit).recover(read(), aContext);

			assertFalse(aResult.isSuccess());
			assertFalse(aResult.getSuccess(mInDoubt).isPresent());
			assertEquals(RecoveryError.Code.Context, aResult.getCause(mInDoubt).get().getCode());
			assertEquals(mInDoubt, aResult.getLog().getRecoverableTransactions().get(0).getId());
			assertTrue(mSecond.mValues.isEmpty());
		}
	}

	@Test
	public void aTransactionThatDiedWhilePreparingIsNotRedone() throws Exception {
		// the master's Prepared record only marks that the prepare phase began: the second branch never prepared
		final UUID aId = UUID.randomUUID();
		// The branch with id 3 logs an update but never a dataComplete or prepared record, so the
		// transaction never fully prepared.
		final MemTxLog aLog = TxLogs.memory().append(TxLogRecord.started(aId, 1))
		                                     .append(TxLogRecord.join(1, 2, mFirst.getId()))
		                                     .append(TxLogRecord.join(1, 3, mSecond.getId()))
		                                     .append(TxLogRecord.commit(1))
		                                     .append(TxLogRecord.prepared(1))
		                                     .append(TxLogRecord.update(TransactionData.create(KeyValueStore.Change.Put, "c=3"), 2))
		                                     .append(TxLogRecord.dataComplete(2))
		                                     .append(TxLogRecord.prepared(2))
		                                     .append(TxLogRecord.update(TransactionData.create(KeyValueStore.Change.Put, "d=4"), 3));
		final LogicalLog.Builder aBuilder = LogicalLog.builder();
		new MemTxLogReader(aLog).read(null, aBuilder);
		final Map<String, String> aBefore = ImmutableMap.copyOf(mFirst.mValues);

		final RecoveryResult aResult = Recovery.initiate().withCommitFailurePolicy(CommitFailurePolicy.RetryCommit).recover(aBuilder.build(), context());

		assertEquals(RecoveryError.Code.TxFatal, aResult.getCause(aId).get().getCode());
		// TxFatal must leave the stores untouched: the prepared branch's c=3 is not redone either.
		assertEquals(aBefore, mFirst.mValues);
		assertTrue(mSecond.mValues.isEmpty());
	}

	@Test
	public void anUncommittedTransactionIsUndoneInACommittedRecoveryTransaction() throws Exception {
		final UUID aId = UUID.randomUUID();
		// Started, joined and updated, but no commit record, so recovery must undo the change.
		final MemTxLog aLog = TxLogs.memory().append(TxLogRecord.started(aId, 1))
		                                     .append(TxLogRecord.join(1, 2, mFirst.getId()))
		                                     .append(TxLogRecord.update(TransactionData.create(KeyValueStore.Change.Put, "a=1"), 2));
		final LogicalLog.Builder aBuilder = LogicalLog.builder();
		new MemTxLogReader(aLog).read(null, aBuilder);
		// Clears the calls made in setUp so that only recovery's calls are checked.
		mFirst.mCalls.clear();

		final RecoveryResult aResult = Recovery.initiate().recover(aBuilder.build(), context());

		assertEquals(RecoverySuccess.Rolledback, aResult.getSuccess(aId).get());
		assertEquals(ImmutableMap.of("z", "0"), mFirst.mValues);
		// The undo runs inside a recovery transaction that is prepared and committed on the store.
		assertEquals(Arrays.asList("prepare", "commit"), mFirst.mCalls);
	}

	@Test
	public void anUncommittedTransactionWithoutLoggedChangesCannotBeUndone() throws Exception {
		// Points read() at a new log that holds only this test's records.
		mFile = mFolder.newFile();
		final TxLog aLog = TxLogs.disk(mFile);
		final Transaction aTx = new DefaultTransactionManager(aLog, DefaultTransactionStatus.FACTORY).getTransaction();
		aTx.begin();
		aTx.join(mFirst.begin().put("a", "1"));
		// The log is closed with the transaction neither committed nor rolled back, and the test's
		// assertions show it holds no undoable change for the joined store.
		aLog.close();

		// With the default rollback policy, a rollback that has nothing to undo ends in TxFatal.
		final RecoveryResult aResult = Recovery.initiate().recover(read(), context());
		assertEquals(RecoveryError.Code.TxFatal, aResult.getCause(aTx.getId()).get().getCode());

		// Ignore is set on both the recovery and the context, and the same log then counts as
		// rolled back.
		final RecoveryResult aIgnored = Recovery.initiate().withRollbackFailurePoliciy(RollbackFailurePolicy.Ignore)
		                                        .recover(read(), DefaultRecoveryContext.builder().rollbackFailurePolicy(RollbackFailurePolicy.Ignore)
		                                                                               .addResource(mFirst.getId(), Suppliers.ofInstance(mFirst), mRedo, mUndo)
		                                                                               .build());
		assertEquals(RecoverySuccess.Rolledback, aIgnored.getSuccess(aTx.getId()).get());
	}
}
