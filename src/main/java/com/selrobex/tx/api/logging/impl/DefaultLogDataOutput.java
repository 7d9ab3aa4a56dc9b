/*
 * Adapts any DataOutput into a DataOutputStream by forwarding raw byte writes, so the typed writes
 * DataOutputStream provides land on it, and records which data ids have been marked.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.io.LogDataOutput;
import com.google.common.collect.Sets;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

/**
 * A LogDataOutput that writes through the given output and remembers the marked data ids.
 */
public final class DefaultLogDataOutput extends DataOutputStream implements LogDataOutput {

	private final Set<Long> mMarked = Sets.newHashSet();

	public DefaultLogDataOutput(final DataOutput theOutput) {
		super(new OutputStream() {
			@Override
			public void write(final int theByte) throws IOException {
				theOutput.write(theByte);
			}

			@Override
			public void write(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
				theOutput.write(theBytes, theOffset, theLength);
			}
		});
	}

	@Override
	public boolean containsData(final long theId) {
		return mMarked.contains(theId);
	}

	@Override
	public void markData(final long theId) {
		// A set, so marking an id twice is harmless; nothing here removes an id once it is marked.
		mMarked.add(theId);
	}
}
