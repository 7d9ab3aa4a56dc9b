/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Byte stream utilities.
 */
public final class ByteStreams2 {

	private ByteStreams2() {
		throw new AssertionError();
	}

	/**
	 * Returns the Java serialization of the object, as a complete object stream.
	 *
	 * @param theObj the object to serialize
	 * @return the serialized bytes
	 * @throws IOException if the object cannot be serialized
	 */
	public static byte[] toByteArray(final Serializable theObj) throws IOException {
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		try (ObjectOutputStream aOut = new ObjectOutputStream(aBytes)) {
			aOut.writeObject(theObj);
		}
		return aBytes.toByteArray();
	}
}
