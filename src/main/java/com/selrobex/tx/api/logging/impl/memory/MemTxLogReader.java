/*
 * Replays a wrapped MemTxLog to a LogHandler; read ignores the byte source and passes every
 * record, in append order, from a snapshot, so records appended during replay are not delivered.
 */
package com.selrobex.tx.api.logging.impl.memory;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.io.TxLogReader;
import com.google.common.io.ByteSource;

import java.io.IOException;

public final class MemTxLogReader implements TxLogReader {

    private final MemTxLog mLog;

    public MemTxLogReader(final MemTxLog theLog) {
        mLog = theLog;
    }

    @Override
    public void read(final ByteSource theSource, final LogHandler theHandler) throws IOException {
        for (TxLogRecord aLogRecord : mLog) {
            theHandler.handleRecord(aLogRecord);
        }
    }
}
