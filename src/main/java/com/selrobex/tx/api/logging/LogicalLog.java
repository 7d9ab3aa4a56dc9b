package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>A logical view of a transaction log: the master transactions it started, in log order, and the branches (resource
 * transactions) that joined them, all looked up by their tx ids.</p>
 */
public final class LogicalLog {

	private final ImmutableList<MasterTx> mMasters;

	private final ImmutableMap<Long, Object> mTransactions;

	private LogicalLog(final List<MasterTx> theMasters, final Map<Long, Object> theTransactions) {
		mMasters = ImmutableList.copyOf(theMasters);
		mTransactions = ImmutableMap.copyOf(theTransactions);
	}

	/**
	 * Returns a builder that is filled by any log reader.
	 *
	 * @return the builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Returns the master or branch transaction with the tx id
	 *
	 * @param theTxId the tx id
	 * @return the {@link MasterTx} or {@link BranchTx}, absent if the log has none with the id
	 */
	public Optional<Object> get(final long theTxId) {
		return Optional.fromNullable(mTransactions.get(theTxId));
	}

	/**
	 * Returns the master transactions that never completed, in log order
	 *
	 * @return the recoverable transactions
	 */
	public List<MasterTx> getRecoverableTransactions() {
		final List<MasterTx> aRecoverable = Lists.newArrayList();
		for (MasterTx aTx : mMasters) {
			if (!aTx.mComplete) {
				aRecoverable.add(aTx);
			}
		}
		return aRecoverable;
	}

	/**
	 * Returns a log of the master transactions with the ids, and their branches, alone
	 *
	 * @param theIds the ids of the master transactions
	 * @return the log
	 */
	public LogicalLog subset(final Iterable<UUID> theIds) {
		final List<UUID> aIds = Lists.newArrayList(theIds);
		final List<MasterTx> aMasters = Lists.newArrayList();
		final Map<Long, Object> aTransactions = Maps.newHashMap();
		for (MasterTx aTx : mMasters) {
			if (aIds.contains(aTx.getId())) {
				aMasters.add(aTx);
				aTransactions.put(aTx.getTxId(), aTx);
				for (Long aBranchId : aTx.getBranches()) {
					aTransactions.put(aBranchId, mTransactions.get(aBranchId));
				}
			}
		}
		return new LogicalLog(aMasters, aTransactions);
	}

	/**
	 * A transaction as a whole, started by its Started record.
	 */
	public static final class MasterTx {

		private final UUID mId;

		private final long mTxId;

		private final List<Long> mBranches = Lists.newArrayList();

		private boolean mCommitInitiated;

		private boolean mRolledBack;

		private boolean mComplete;

		private MasterTx(final UUID theId, final long theTxId) {
			mId = theId;
			mTxId = theTxId;
		}

		public UUID getId() {
			return mId;
		}

		public long getTxId() {
			return mTxId;
		}

		/**
		 * Returns the tx ids of the branches, in join order
		 */
		public List<Long> getBranches() {
			return mBranches;
		}

		public boolean isCommitInitiated() {
			return mCommitInitiated;
		}

		public boolean isRolledBack() {
			return mRolledBack;
		}
	}

	/**
	 * A resource transaction that joined a master transaction.
	 */
	public static final class BranchTx {

		private final long mTxId;

		private final byte[] mResourceId;

		private final List<TransactionData> mChanges = Lists.newArrayList();

		private boolean mAllChanges;

		private boolean mPrepared;

		private boolean mCommitted;

		private boolean mRolledBack;

		private BranchTx(final long theTxId, final byte[] theResourceId) {
			mTxId = theTxId;
			mResourceId = theResourceId;
		}

		public long getTxId() {
			return mTxId;
		}

		public byte[] getResourceId() {
			return mResourceId;
		}

		/**
		 * Returns the changes the branch logged, in log order
		 */
		public List<TransactionData> getChanges() {
			return mChanges;
		}

		/**
		 * Whether the branch logged all of its changes
		 */
		public boolean hasAllChanges() {
			return mAllChanges;
		}

		public boolean isPrepared() {
			return mPrepared;
		}

		public boolean isCommitted() {
			return mCommitted;
		}

		public boolean isRolledBack() {
			return mRolledBack;
		}
	}

	/**
	 * Builds a LogicalLog from the records a reader hands it, in log order.
	 */
	public static final class Builder implements LogHandler {

		private final List<MasterTx> mMasters = Lists.newArrayList();

		private final Map<Long, Object> mTransactions = Maps.newHashMap();

		/**
		 * The first record that named a transaction no Started or Join record introduced
		 */
		private Optional<TxLogRecord> mOrphan = Optional.absent();

		private Builder() {
		}

		@Override
		public void handleRecord(final TxLogRecord theRecord) {
			if (theRecord.getType() == TxLogRecord.RecordType.Done) {
				// the record carries nothing to recover, and a refused commit, prepare or rollback writes one for a transaction it never started
				return;
			}
			if (theRecord.getType() == TxLogRecord.RecordType.Started) {
				final MasterTx aMaster = new MasterTx(theRecord.getUUID().get(), theRecord.getTxId());
				mMasters.add(aMaster);
				mTransactions.put(aMaster.getTxId(), aMaster);
				return;
			}

			final Object aTx = mTransactions.get(theRecord.getTxId());
			if (aTx == null) {
				mOrphan = mOrphan.or(Optional.of(theRecord));
				return;
			}

			final MasterTx aMaster = aTx instanceof MasterTx ? (MasterTx) aTx : null;
			final BranchTx aBranch = aTx instanceof BranchTx ? (BranchTx) aTx : null;

			switch (theRecord.getType()) {
				case Join:
					final BranchTx aJoined = new BranchTx(theRecord.getResourceTxId(), theRecord.getResourceId().or(new byte[0]));
					aMaster.mBranches.add(aJoined.getTxId());
					mTransactions.put(aJoined.getTxId(), aJoined);
					break;
				case Update:
					aBranch.mChanges.add(theRecord.getData().get());
					break;
				case DataComplete:
					aBranch.mAllChanges = true;
					break;
				case Prepared:
					// the master's record only marks that the prepare phase began; it is prepared once each branch is
					if (aBranch != null) {
						aBranch.mPrepared = true;
					}
					break;
				case Commit:
					if (aMaster != null) {
						aMaster.mCommitInitiated = true;
					}
					else {
						aBranch.mCommitted = true;
					}
					break;
				case Rollback:
					if (aMaster != null) {
						aMaster.mRolledBack = true;
					}
					else {
						aBranch.mRolledBack = true;
					}
					break;
				case Complete:
					aMaster.mComplete = true;
					break;
				default:
					break;
			}
		}

		/**
		 * Builds the log from the records handled so far
		 *
		 * @return the log
		 * @throws IncompleteLogException if a record named a transaction that no earlier Started or Join record introduced
		 */
		public LogicalLog build() throws IncompleteLogException {
			if (mOrphan.isPresent()) {
				throw new IncompleteLogException(String.format("The log has a %s record for the transaction %s, which it never started or joined",
				                                               mOrphan.get().getType(), mOrphan.get().getTxId()));
			}
			return new LogicalLog(mMasters, mTransactions);
		}
	}
}
