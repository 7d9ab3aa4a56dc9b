/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.protobuf.io;

import com.selrobex.common.io.DataInputToInputStreamAdapter;
import com.google.protobuf.CodedInputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Protocol Buffers encodings over data inputs and outputs.
 */
public final class Protobuf {

	private Protobuf() {
		throw new AssertionError();
	}

	/**
	 * Writes the value as a protobuf varint, 7 bits a byte, lowest first
	 *
	 * @param theOutput the output
	 * @param theValue the value, taken as unsigned
	 * @throws IOException if the output cannot be written
	 */
	public static void writeRawVarint32(final DataOutput theOutput, final int theValue) throws IOException {
		int aValue = theValue;
		while ((aValue & ~0x7F) != 0) {
			theOutput.writeByte((aValue & 0x7F) | 0x80);
			aValue >>>= 7;
		}
		theOutput.writeByte(aValue);
	}

	/**
	 * Reads a protobuf varint, and not a byte past it
	 *
	 * @param theInput the input
	 * @return the value
	 * @throws IOException if the input cannot be read or holds no varint
	 */
	public static int readRawVarint32(final DataInput theInput) throws IOException {
		return CodedInputStream.readRawVarint32(theInput.readUnsignedByte(), DataInputToInputStreamAdapter.create(theInput));
	}
}
