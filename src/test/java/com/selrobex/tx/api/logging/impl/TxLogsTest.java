package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.memory.MemTxLog;
import com.selrobex.tx.api.logging.impl.memory.MemTxLogReader;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import org.junit.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Checks the memory, no-op and asynchronous transaction logs. Records appended to the memory log
 * read back in order until clear empties it. The async wrapper keeps append order, flush waits for
 * queued appends, and close closes the wrapped log. A failed append on the background path
 * surfaces on the next flush or close, and a second close does nothing.
 */
public class TxLogsTest {

	/**
	 * Commit records with ids 0 to count minus one, so order and identity can be checked by list
	 * equality.
	 */
	private static List<TxLogRecord> records(final int theCount) {
		final List<TxLogRecord> aRecords = Lists.newArrayList();
		for (int i = 0; i < theCount; i++) {
			aRecords.add(TxLogRecord.commit(i));
		}
		return aRecords;
	}

	private static List<TxLogRecord> read(final MemTxLog theLog) throws IOException {
		// The collecting handler adds each record read to the builder, and get returns the built
		// list.
		final TxLogs.CollectionLogHandler<ImmutableList<TxLogRecord>> aHandler = TxLogs.collectingHandler(ImmutableList.<TxLogRecord>builder());
		new MemTxLogReader(theLog).read(null, aHandler);
		return aHandler.get();
	}

	@Test
	public void theMemoryLogKeepsItsRecordsInOrderUntilCleared() throws Exception {
		final MemTxLog aLog = TxLogs.memory();
		final List<TxLogRecord> aRecords = records(3);
		for (TxLogRecord aRecord : aRecords) {
			aLog.append(aRecord);
		}
		// The no-op log takes the record without error and has no effect on aLog.
		TxLogs.noOp().append(aRecords.get(0));

		assertEquals(aRecords, read(aLog));
		aLog.clear();
		assertTrue(read(aLog).isEmpty());
	}

	@Test
	public void theAsyncLogAppendsInOrderAndFlushWaitsForIt() throws Exception {
		final MemTxLog aLog = TxLogs.memory();
		final TxLog aAsync = TxLogs.async(aLog);
		// Wrapping an async log again returns the same instance rather than a second wrapper.
		assertSame(aAsync, TxLogs.async(aAsync));

		final List<TxLogRecord> aRecords = records(1000);
		for (TxLogRecord aRecord : aRecords) {
			aAsync.append(aRecord);
		}
		// Appends are queued; flush must wait for all 1000 before the memory log is read directly.
		aAsync.flush();
		assertEquals(aRecords, read(aLog));

		aAsync.clear();
		aAsync.append(aRecords.get(0));
		// Closing completes the pending append first, so the log ends with just the one record
		// added after clear.
		aAsync.close();
		assertEquals(aRecords.subList(0, 1), read(aLog));
		try {
			// The wrapped memory log is closed too and refuses appends with IllegalStateException.
			aLog.append(aRecords.get(1));
			fail("closing the async log closes the log it wraps");
		}
		catch (IllegalStateException e) {
			// expected
		}
	}

	@Test
	public void theAsyncLogFlushRethrowsTheFirstFailedAppend() throws Exception {
		final List<String> aClosed = Lists.newArrayList();
		final TxLog aAsync = TxLogs.async(new TxLog() {
			@Override
			public TxLog append(final TxLogRecord theRecord) throws IOException {
				// Every append fails, with a message naming the record's transaction id.
				throw new IOException("record " + theRecord.getTxId());
			}

			@Override
			public void clear() {
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
				aClosed.add("closed");
			}
		});
		for (TxLogRecord aRecord : records(2)) {
			aAsync.append(aRecord);
		}
		try {
			// Both queued appends failed, but flush rethrows only the first, "record 0".
			aAsync.flush();
			fail();
		}
		catch (IOException e) {
			assertEquals("record 0", e.getMessage());
		}

		// closing still closes the wrapped log when a queued append failed, and a second close does nothing
		aAsync.append(TxLogRecord.commit(2));
		try {
			aAsync.close();
			fail();
		}
		catch (IOException e) {
			// A failure already reported by flush does not reappear; close reports the newer one,
			// "record 2".
			assertEquals("record 2", e.getMessage());
		}
		// The second close throws nothing, and the wrapped log was closed exactly once.
		aAsync.close();
		assertEquals(ImmutableList.of("closed"), aClosed);
	}
}
