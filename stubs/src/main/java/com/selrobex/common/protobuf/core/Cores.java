/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.protobuf.core;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Conversions between core Java values and their Protocol Buffers form.
 */
public final class Cores {

	private Cores() {
		throw new AssertionError();
	}

	/**
	 * Returns the 16 bytes of the UUID, most significant first
	 *
	 * @param theId the id
	 * @return its bytes
	 */
	public static ByteString uid(final UUID theId) {
		return ByteString.copyFrom(ByteBuffer.allocate(16).putLong(theId.getMostSignificantBits()).putLong(theId.getLeastSignificantBits()).array());
	}

	/**
	 * Returns the UUID of the 16 bytes that {@link #uid(UUID)} gives
	 *
	 * @param theId the bytes
	 * @return the id
	 */
	public static UUID uuid(final ByteString theId) {
		final ByteBuffer aBuffer = theId.asReadOnlyByteBuffer();
		return new UUID(aBuffer.getLong(), aBuffer.getLong());
	}
}
