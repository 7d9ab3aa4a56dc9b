package com.selrobex.tx.api.logging;

/**
 * Callback interface that accepts one TxLogRecord per handleRecord call.
 */
public interface LogHandler {

	void handleRecord(TxLogRecord theRecord);

}
