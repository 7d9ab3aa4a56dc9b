/*
 * Keeps transaction log records in an in-memory list in the order they were appended, so the log
 * can be iterated or drained from the front. Every method that touches the list is synchronized on
 * the log, and iteration works on a copy of the list taken at that moment. Closing only sets a
 * flag: after it, appends and flushes throw IllegalStateException, while peeking, removing and
 * clearing still work.
 */
package com.selrobex.tx.api.logging.impl.memory;

import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public final class MemTxLog implements TxLog, Iterable<TxLogRecord> {

    private List<TxLogRecord> mLogRecords = Lists.newArrayList();

    private boolean mClosed = false;

    public synchronized TxLogRecord peek() {
        // Throws IndexOutOfBoundsException when the log is empty, because index 0 is out of range
        // for size 0.
        Preconditions.checkElementIndex(0, mLogRecords.size());

        return mLogRecords.get(0);
    }

    @Override
    public synchronized Iterator<TxLogRecord> iterator() {
        // a copy, so that appends and removals during the iteration do not disturb it
        return Lists.newArrayList(mLogRecords).iterator();
    }

    @VisibleForTesting
    public synchronized TxLogRecord removeFirst() {
        // Removes and returns the oldest record; on an empty log, ArrayList.remove(0) throws
        // IndexOutOfBoundsException.
        return mLogRecords.remove(0);
    }

    @VisibleForTesting
    public synchronized boolean isEmpty() {
        return mLogRecords.isEmpty();
    }

    @Override
    public synchronized void clear() {
        mLogRecords.clear();
    }

    @Override
    public synchronized MemTxLog append(final TxLogRecord theRecord) {
        if (mClosed) {
            throw new IllegalStateException("Cannot append to a closed log");
        }

        mLogRecords.add(theRecord);

        return this;
    }

    @Override
    public void flush() throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot flush a closed log");
        }
    }

    @Override
    public void close() throws IOException {
        mClosed = true;
    }
}
