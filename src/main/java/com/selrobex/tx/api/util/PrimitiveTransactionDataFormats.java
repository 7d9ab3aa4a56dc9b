/*
 * Reads and writes transaction data that holds one long: the Long constant writes the value as
 * eight big-endian bytes through DataOutput and reads the same eight bytes back through DataInput,
 * so writeTo followed by readFrom gives equal data.
 */
package com.selrobex.tx.api.util;

import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Transaction data formats for primitive values.
 */
public enum PrimitiveTransactionDataFormats implements TransactionDataFormat<java.lang.Long, PrimitiveTransactionDataFormats> {
	/**
	 * One long
	 */
	Long;

	@Override
	public TransactionData<java.lang.Long, PrimitiveTransactionDataFormats> readFrom(final DataInput theInput) throws IOException {
		return TransactionData.create(this, theInput.readLong());
	}

	@Override
	public void writeTo(final TransactionData<java.lang.Long, PrimitiveTransactionDataFormats> theData, final DataOutput theSink) throws IOException {
		// The boxed payload is unboxed for writeLong, so data holding null throws a
		// NullPointerException here.
		theSink.writeLong(theData.getData());
	}
}
