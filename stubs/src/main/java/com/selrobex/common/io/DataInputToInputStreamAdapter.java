/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads through a data input one byte at a time, so it never reads ahead of what is asked.
 */
public final class DataInputToInputStreamAdapter extends InputStream {

	private final DataInput mInput;

	private DataInputToInputStreamAdapter(final DataInput theInput) {
		mInput = theInput;
	}

	/**
	 * Creates a stream over the data input
	 *
	 * @param theInput the data input
	 * @return the stream
	 */
	public static InputStream create(final DataInput theInput) {
		return new DataInputToInputStreamAdapter(theInput);
	}

	@Override
	public int read() throws IOException {
		try {
			return mInput.readUnsignedByte();
		}
		catch (EOFException e) {
			return -1;
		}
	}
}
