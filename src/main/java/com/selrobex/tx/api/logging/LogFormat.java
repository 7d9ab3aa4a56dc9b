/*
 * A DataFormat for TxLogRecord values that also exposes its describing LogHeader.
 */
package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.io.DataFormat;

import java.io.DataInput;
import java.io.DataOutput;

public interface LogFormat<I extends DataInput, O extends DataOutput> extends DataFormat<TxLogRecord, I, O> {

	LogHeader getHeader();

}
