package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.io.DataInputToInputStreamAdapter;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A LogDataInput that reads through the given input, never ahead of it, and keeps the data blocks it marks.
 */
public final class DefaultLogDataInput extends DataInputStream implements LogDataInput {

	private final Map<Long, TransactionData> mData = Maps.newHashMap();

	public DefaultLogDataInput(final DataInput theInput) {
		super(DataInputToInputStreamAdapter.create(theInput));
	}

	/**
	 * Reads a data block: an 8-byte id, an 8-byte length, then that many bytes holding the serialized format followed by
	 * the payload; the block is kept, read lazily, under its id.
	 */
	@Override
	public void markDataRef() throws IOException {
		final long aId = readLong();
		final byte[] aBytes = new byte[Math.toIntExact(readLong())];
		readFully(aBytes);
		mData.put(aId, TransactionData.create(ByteSource.wrap(aBytes)));
	}

	@Override
	public Optional<TransactionData> getData(final long theId) {
		return Optional.fromNullable(mData.get(theId));
	}
}
