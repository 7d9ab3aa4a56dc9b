/*
 * An in-memory test resource whose Tx buffers each put as a "key=value" TransactionData in the Put
 * format and applies it to the shared mValues map only when the manager commits it. Every prepare,
 * commit and rollback call is recorded in mCalls, so tests can check the order the manager drove
 * them in. mFailure, read afresh at each prepare and commit, makes prepare report failure or
 * throw, or commit throw before any change is applied. join begins a fresh Tx and joins it to the
 * given transaction.
 */
package com.selrobex.tx.api;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A small in-memory resource for the tests: each put is appended as a "key=value" change and applied on commit.
 */
public final class KeyValueStore implements Transactional {

	/**
	 * The format of a change
	 */
	public enum Change implements TransactionDataFormat<String, Change> {
		Put;

		@Override
		public TransactionData<String, Change> readFrom(final DataInput theInput) throws IOException {
			return TransactionData.create(this, theInput.readUTF());
		}

		@Override
		public void writeTo(final TransactionData<String, Change> theData, final DataOutput theSink) throws IOException {
			// writeUTF puts a two-byte length before the modified UTF-8 bytes, and readUTF reads
			// that length back.
			theSink.writeUTF(theData.getData());
		}
	}

	public enum Failure {
		None, PrepareFails, PrepareThrows, CommitThrows
	}

	/**
	 * Insertion-ordered, so assertions see keys in the order commits applied them.
	 */
	public final Map<String, String> mValues = Maps.newLinkedHashMap();

	/**
	 * What each transaction of the store did, in order: prepare, commit, rollback
	 */
	public final List<String> mCalls = Lists.newArrayList();

	/**
	 * Public and mutable; a change affects every later prepare or commit of any Tx of this store.
	 */
	public Failure mFailure = Failure.None;

	private final byte[] mId;

	public KeyValueStore(final String theId) {
		// Every Tx of this store passes these same bytes to its base class as its resource id.
		mId = theId.getBytes(Charsets.UTF_8);
	}

	public byte[] getId() {
		return mId;
	}

	public Tx begin() {
		return new Tx();
	}

	/**
	 * Joins a new transaction of this store to the transaction
	 */
	@Override
	public void join(final Transaction theTx) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException {
		theTx.join(begin());
	}

	public void apply(final TransactionData theChange) {
		// The split limit of 2 keeps any later '=' in the value: "a=b=c" gives key "a" and value
		// "b=c"; data with no '=' leaves one element, so aPair[1] throws.
		final String[] aPair = ((String) theChange.getData()).split("=", 2);
		mValues.put(aPair[0], aPair[1]);
	}

	public void undo(final TransactionData theChange) {
		mValues.remove(((String) theChange.getData()).split("=", 2)[0]);
	}

	public final class Tx extends BaseResourceTransaction {

		private Tx() {
			super(mId, false);
		}

		public Tx put(final String theKey, final String theValue) {
			// Returns this so puts can be chained, as in begin().put("a", "1").put("b", "2").
			append(TransactionData.create(Change.Put, theKey + "=" + theValue));
			return this;
		}

		@Override
		protected PrepareResult prepare() throws ResourceTransactionException {
			mCalls.add("prepare");
			if (mFailure == Failure.PrepareThrows) {
				throw new ResourceTransactionException("cannot prepare");
			}
			// PrepareFails reports a failure result without throwing; every other mode reports
			// success.
			return mFailure == Failure.PrepareFails ? PrepareResult.failure("not ready") : PrepareResult.success();
		}

		@Override
		protected void commit() throws ResourceTransactionException {
			mCalls.add("commit");
			// Throws before the loop, so a store whose commit throws keeps mValues unchanged.
			if (mFailure == Failure.CommitThrows) {
				throw new ResourceTransactionException("cannot commit");
			}
			for (TransactionData aChange : getChanges()) {
				apply(aChange);
			}
		}

		@Override
		protected void rollback() {
			// Only records the call: changes reach mValues only in commit, so an uncommitted Tx
			// has nothing to undo.
			mCalls.add("rollback");
		}
	}
}
