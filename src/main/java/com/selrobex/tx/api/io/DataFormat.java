package com.selrobex.tx.api.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Format for writing a record to and from an DataInput/DataOutput
 */
public interface DataFormat<T, I extends DataInput, O extends DataOutput> {
	/**
	 * Write the record to the output
	 * @param theRecord
	 * @param theOutput
	 */
	void writeTo(T theRecord, O theOutput) throws IOException;

	/**
	 * Read the next record from a data input source
	 * @param theInput
	 * @return
	 */
	T readFrom(I theInput) throws IOException;
}
