package com.selrobex.tx.api;

import com.selrobex.tx.api.io.DataFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * <p>Responsible for storing and reading the contents of a single transaction data object.</p>
 */
public interface TransactionDataFormat<T, E extends TransactionDataFormat> extends DataFormat<TransactionData<T, E>, DataInput, DataOutput>, Serializable {

	/**
	 * Must read back what writeTo produces. The format must be Serializable because lazy data
	 * reads the format object itself first.
	 */
	@Override
	TransactionData<T, E> readFrom(final DataInput theInput) throws IOException;

	@Override
	void writeTo(final TransactionData<T, E> theData, final DataOutput theSink) throws IOException;
}
