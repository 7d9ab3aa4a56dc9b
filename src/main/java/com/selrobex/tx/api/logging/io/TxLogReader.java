/*
 * Contract for reading log records out of a byte source into a LogHandler.
 */
package com.selrobex.tx.api.logging.io;

import com.selrobex.tx.api.logging.LogHandler;
import com.google.common.io.ByteSource;

import java.io.IOException;

public interface TxLogReader {

    void read(final ByteSource theSource, final LogHandler theHandler) throws IOException;
}
