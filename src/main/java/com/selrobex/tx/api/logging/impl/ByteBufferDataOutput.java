package com.selrobex.tx.api.logging.impl;

import com.google.common.base.Function;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A DataOutput into a buffer. A write that does not fit fills what is left, asks for the next buffer with the number of
 * bytes still to write, and goes on, so a value larger than the buffer is written whole.
 */
public final class ByteBufferDataOutput extends DataOutputStream {

	public ByteBufferDataOutput(final ByteBuffer theBuffer, final Function<Integer, ByteBuffer> theNextBuffer) {
		super(new BufferOutputStream(theBuffer, theNextBuffer));
	}

	private static final class BufferOutputStream extends OutputStream {

		private final Function<Integer, ByteBuffer> mNextBuffer;

		private ByteBuffer mBuffer;

		private BufferOutputStream(final ByteBuffer theBuffer, final Function<Integer, ByteBuffer> theNextBuffer) {
			mBuffer = theBuffer;
			mNextBuffer = theNextBuffer;
		}

		@Override
		public void write(final int theByte) {
			if (!mBuffer.hasRemaining()) {
				mBuffer = mNextBuffer.apply(1);
			}
			mBuffer.put((byte) theByte);
		}

		@Override
		public void write(final byte[] theBytes, final int theOffset, final int theLength) {
			int aOffset = theOffset;
			int aLeft = theLength;
			while (aLeft > 0) {
				if (!mBuffer.hasRemaining()) {
					mBuffer = mNextBuffer.apply(aLeft);
				}

				final int aCount = Math.min(aLeft, mBuffer.remaining());
				mBuffer.put(theBytes, aOffset, aCount);
				aOffset += aCount;
				aLeft -= aCount;
			}
		}
	}
}
