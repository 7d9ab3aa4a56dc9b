package com.selrobex.tx.api;

import com.selrobex.common.base.Closeable;
import com.selrobex.common.io.DataInputProcessors;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;
import com.google.common.io.Closeables;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Represents a piece of information that needs to be persisted as a part of a transaction to a transaction log.  Each data has a
 * unique id, and a format.</p>
 *
 *
 */
public abstract class TransactionData<T, E extends TransactionDataFormat> implements Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionData.class);

	/**
	 * Shared by every instance. Ids start at 1 and are not stored with the data, so lazily read
	 * data gets a fresh id.
	 */
	private static final AtomicLong cnt = new AtomicLong(0);

	private final long id;

	private TransactionData() {
		this(cnt.incrementAndGet());
	}

	private TransactionData(long theId) {
		id = theId;
	}

	public abstract E getFormat();

	public abstract T getData();

	public final long getId() {
		return id;
	}

	/**
	 * Closes the payload if it implements either Closeable type. Any error, including one from a
	 * lazy read, is logged at debug and swallowed, so close never throws.
	 */
	@Override
	public void close() {
		try {
			if (getData() instanceof Closeable) {
				((Closeable) getData()).close();
			}
			else if (getData() instanceof java.io.Closeable) {
				((java.io.Closeable) getData()).close();
			}
		} catch (Throwable e) {
			LOGGER.debug("There was an error while closing {}", this, e);
		}
	}

	/**
	 * Hash and equality use only the data and format, not the id. For lazy data these calls read
	 * from the input.
	 */
	@Override
	public final int hashCode() {
		return Objects.hashCode(getData(), getFormat());
	}

	@Override
	public final boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		if (theObj == this) {
			return true;
		}
		if (theObj instanceof TransactionData) {
			final TransactionData aData = (TransactionData) theObj;
			return Objects.equal(getData(), aData.getData()) && getFormat().equals(aData.getFormat());
		}
		return false;
	}

	@Override
	public final String toString() {
		return Objects.toStringHelper("TransactionData")
		              .add("type", getFormat())
		              .add("data", getData())
		              .toString();
	}

	/**
	 * The format alone decides the byte layout.
	 */
	public void writeTo(final DataOutput theSink) throws IOException {
		getFormat().writeTo(this, theSink);
	}

	private static final class DefaultTransactionData<T, E extends TransactionDataFormat> extends TransactionData<T, E> {

		private final E mType;

		private final T mData;

		private DefaultTransactionData(final E theType, final T theData) {
			Preconditions.checkNotNull(theData);
			Preconditions.checkNotNull(theType);
			// Repeats the Enum bound that create sets at compile time, which also catches raw or
			// unchecked calls.
			Preconditions.checkArgument(theType instanceof Enum, "Transaction data format must be an enum due to serialization constraints");

			mType = theType;
			mData = theData;
		}

		@Override
		public T getData() {
			return mData;
		}

		@Override
		public E getFormat() {
			return mType;
		}
	}

	/**
	 * Expects a serialized format object followed by the format's own encoding of the data. Each
	 * accessor opens a new stream, so the source must be readable more than once.
	 */
	private static final class LazyTransactionData<T, E extends TransactionDataFormat> extends TransactionData<T, E> {

		private final ByteSource mInput;

		private E mFormat;

		private T mData;

		private LazyTransactionData(final ByteSource theInput) {
			this(cnt.incrementAndGet(), theInput);
		}

		private LazyTransactionData(final long theId, final ByteSource theInput) {
			super(theId);
			mInput = theInput;
		}

		@Override
		public T getData() {
			// Cached only once non-null. IOExceptions are rethrown unchecked.
			if (mData == null) {
				DataInput in = null;
				try {
					in = new DataInputStream(mInput.openStream());
					// read the class
					DataInputProcessors.serializable().processInput(in);
					// Only the payload of the decoded TransactionData is kept.
					mData = (T) getFormat().readFrom(in).getData();
				}
				catch (IOException e) {
					throw Throwables.propagate(e);
				}
				finally {
					if (in instanceof java.io.Closeable) {
						try {
							Closeables.close((java.io.Closeable) in, false);
						} catch (IOException e) {
							LOGGER.debug("There was an error closing the input stream for {}", this, e);
						}
					}
				}
			}
			return mData;
		}

		@Override
		public E getFormat() {
			// Read once and cached. A failed read leaves it null so the next call tries again.
			if (mFormat == null) {
				DataInput in = null;
				try {
					in = new DataInputStream(mInput.openStream());
					mFormat = (E) DataInputProcessors.serializable().processInput(in);
				}
				catch (IOException e) {
					throw Throwables.propagate(e);
				}
				finally {
					try {
						// If openStream threw, in is null here, and Guava's Closeables.close does
						// nothing with null.
						Closeables.close((java.io.Closeable) in, false);
					} catch (IOException e) {
						LOGGER.debug("There was an error closing the input stream for {}", this, e);
					}
				}
			}

			return mFormat;
		}
	}

	/**
	 * Creates a new transaction data where the data is the provided object.
	 *
	 * @param theType the type of the data to be persisted
	 * @param theData the data
	 * @return the transaction data
	 */
	public static <T, E extends Enum & TransactionDataFormat> TransactionData<T, E> create(final E theType, final T theData) {
		return new DefaultTransactionData<T, E>(theType, theData);
	}

	/**
	 * Creates a new transaction data object whose format and data are read lazily from the provided input.
	 * @param theInput the input stream where the lazy transaction data can be read
	 * @return the transaction data
	 * @throws java.io.IOException if there is an error reading the data
	 */
	public static <T, E extends TransactionDataFormat> TransactionData create(final ByteSource theInput) throws IOException {
		// Nothing is read here. Read errors appear on the first getFormat or getData as unchecked
		// exceptions.
		return new LazyTransactionData<T, E>(theInput);
	}
}
