/*
 * Immutable log records built by static factories, each of which fills only the fields its record
 * type uses and leaves the rest 0 or absent. Every factory call takes the next value of one shared
 * counter as the log id, while the public constructor takes its log id from the caller.
 * LogicalLog.Builder reads records by type: it keys a Started record's master and a Join record's
 * branch by their tx ids and looks up every later record by its tx id.
 */
package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An immutable entry of the transaction log. Each record made by the factories takes the next value of a process-wide
 * counter as its log id.
 */
public final class TxLogRecord {

	/**
	 * Starts at 0 and is only incremented, so the first record made in a process gets log id 1 and
	 * ids stay unique within one run.
	 */
	private static final AtomicLong LOG_ID = new AtomicLong(0);

	/**
	 * The kinds of record, each with the number it is written under.
	 */
	public enum RecordType {
		/**
		 * fromInt matches these numbers, not the ordinals, so constants may be reordered but a
		 * number must not change.
		 */
		Started(1),
		Join(2),
		Update(3),
		DataComplete(4),
		Prepared(5),
		Commit(6),
		Rollback(7),
		Complete(8),
		Done(9);

		private final int mValue;

		RecordType(final int theValue) {
			mValue = theValue;
		}

		public int toInt() {
			return mValue;
		}

		/**
		 * Returns the type written under the number, absent for a number no type has
		 */
		public static Optional<RecordType> fromInt(final int theValue) {
			// A linear scan over the nine types: fromInt(6) gives Commit and fromInt(0) gives
			// absent.
			for (RecordType aType : values()) {
				if (aType.mValue == theValue) {
					return Optional.of(aType);
				}
			}
			return Optional.absent();
		}
	}

	private final long mLogId;

	private final RecordType mType;

	private final Optional<UUID> mUUID;

	private final long mTxId;

	private final long mResourceTxId;

	private final Optional<byte[]> mResourceId;

	private final Optional<TransactionData> mData;

	public TxLogRecord(final long theLogId, final RecordType theType, final Optional<UUID> theUUID, final long theTxId, final long theResourceTxId,
	                   final Optional<byte[]> theResourceId, final Optional<TransactionData> theData) {
		mLogId = theLogId;
		mType = theType;
		mUUID = theUUID;
		mTxId = theTxId;
		mResourceTxId = theResourceTxId;
		mResourceId = theResourceId;
		mData = theData;
	}

	private static TxLogRecord create(final RecordType theType, final Optional<UUID> theUUID, final long theTxId, final long theResourceTxId,
	                                  final Optional<byte[]> theResourceId, final Optional<TransactionData> theData) {
		// incrementAndGet is atomic, so two factory calls on different threads never get the same
		// log id.
		return new TxLogRecord(LOG_ID.incrementAndGet(), theType, theUUID, theTxId, theResourceTxId, theResourceId, theData);
	}

	private static TxLogRecord create(final RecordType theType, final long theTxId) {
		return create(theType, Optional.<UUID>absent(), theTxId, 0L, Optional.<byte[]>absent(), Optional.<TransactionData>absent());
	}

	/**
	 * A transaction with the id began
	 */
	public static TxLogRecord started(final UUID theId, final long theTxId) {
		return create(RecordType.Started, Optional.of(theId), theTxId, 0L, Optional.<byte[]>absent(), Optional.<TransactionData>absent());
	}

	/**
	 * A resource transaction joined the transaction
	 */
	public static TxLogRecord join(final long theTxId, final long theResourceTxId, final byte[] theResourceId) {
		// The tx id is the master's and the resource tx id the branch's, which Builder uses as the
		// branch's key; Optional.of rejects a null resource id with a NullPointerException.
		return create(RecordType.Join, Optional.<UUID>absent(), theTxId, theResourceTxId, Optional.of(theResourceId), Optional.<TransactionData>absent());
	}

	/**
	 * A resource transaction logged a change
	 */
	public static TxLogRecord update(final TransactionData theData, final long theTxId) {
		// Builder adds the data to the branch with this tx id, so it should be a resource
		// transaction's tx id.
		return create(RecordType.Update, Optional.<UUID>absent(), theTxId, 0L, Optional.<byte[]>absent(), Optional.of(theData));
	}

	/**
	 * A resource transaction logged all of its changes
	 */
	public static TxLogRecord dataComplete(final long theTxId) {
		return create(RecordType.DataComplete, theTxId);
	}

	public static TxLogRecord prepared(final long theTxId) {
		return create(RecordType.Prepared, theTxId);
	}

	public static TxLogRecord commit(final long theTxId) {
		return create(RecordType.Commit, theTxId);
	}

	public static TxLogRecord rollback(final long theTxId) {
		return create(RecordType.Rollback, theTxId);
	}

	public static TxLogRecord complete(final long theTxId) {
		return create(RecordType.Complete, theTxId);
	}

	/**
	 * LogicalLog.Builder skips Done records, so they never mark a transaction in the logical log.
	 */
	public static TxLogRecord done(final long theTxId) {
		return create(RecordType.Done, theTxId);
	}

	public long getLogId() {
		return mLogId;
	}

	public RecordType getType() {
		return mType;
	}

	public Optional<UUID> getUUID() {
		return mUUID;
	}

	public long getTxId() {
		return mTxId;
	}

	public long getResourceTxId() {
		return mResourceTxId;
	}

	public Optional<byte[]> getResourceId() {
		return mResourceId;
	}

	public Optional<TransactionData> getData() {
		return mData;
	}

	@Override
	public String toString() {
		// The resource id goes through Arrays.toString because an array's own toString shows no
		// contents; absent fields print as null.
		return Objects.toStringHelper("TxLogRecord")
		              .add("logId", mLogId)
		              .add("type", mType)
		              .add("uuid", mUUID.orNull())
		              .add("txId", mTxId)
		              .add("resourceTxId", mResourceTxId)
		              .add("resourceId", mResourceId.isPresent() ? Arrays.toString(mResourceId.get()) : null)
		              .add("data", mData.orNull())
		              .toString();
	}
}
