package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;

/**
 * A log that takes every record and keeps none.
 */
final class NoOpTxLog implements TxLog {

	@Override
	public TxLog append(final TxLogRecord theRecord) {
		return this;
	}

	@Override
	public void clear() {
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
