/*
 * Runs one transaction across two in-memory stores, logged to the file named by the first
 * argument, then reads that file back twice: once to print its records and once to build a
 * LogicalLog that recovery replays into the same stores. A store's map changes only when its
 * branch commits, and each store's resource id is the UTF-8 bytes of its name.
 */
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.selrobex.tx.api.logging.LogicalLog;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogReader;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.Recovery;
import com.selrobex.tx.api.logging.recovery.RecoveryResult;
import com.google.common.base.Suppliers;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Puts key=value pairs into two in-memory stores in one transaction logged to disk, then reads the log back and
 * recovers from it.
 */
public class KeyValueExample {

	/** The format of a change: one "key=value" pair */
	enum Put implements TransactionDataFormat<String, Put> {
		Pair;

		@Override
		public TransactionData<String, Put> readFrom(final DataInput theInput) throws IOException {
			return TransactionData.create(this, theInput.readUTF());
		}

		@Override
		public void writeTo(final TransactionData<String, Put> theData, final DataOutput theSink) throws IOException {
			// writeUTF throws UTFDataFormatException when the encoded pair exceeds 65535 bytes, so
			// a very long pair cannot be logged.
			theSink.writeUTF(theData.getData());
		}
	}

	/** An in-memory key-value store that takes part in transactions */
	static final class Store implements Transactional {
		final String mName;
		/**
		 * A TreeMap, so the printed maps list keys in sorted order, and a later put of a key
		 * replaces its value.
		 */
		final Map<String, String> mValues = new TreeMap<>();

		Store(final String theName) {
			mName = theName;
		}

		byte[] id() {
			return mName.getBytes(StandardCharsets.UTF_8);
		}

		void apply(final TransactionData theChange) {
			// The limit of 2 splits only at the first '=', so a=b=c gives key a and value b=c, and
			// =x gives the empty key.
			final String[] aPair = ((String) theChange.getData()).split("=", 2);
			mValues.put(aPair[0], aPair[1]);
		}

		StoreTx begin() {
			return new StoreTx();
		}

		@Override
		public void join(final Transaction theTx) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException {
			theTx.join(begin());
		}

		/** The store's part of a transaction: changes are appended, and applied on commit */
		final class StoreTx extends BaseResourceTransaction {
			StoreTx() {
				super(id(), false);
			}

			void put(final String thePair) {
				append(TransactionData.create(Put.Pair, thePair));
			}

			@Override
			protected PrepareResult prepare() {
				return PrepareResult.success();
			}

			@Override
			protected void commit() {
				// Changes are applied in append order, so if one branch puts x=1 and then x=2, x
				// ends as 2.
				for (TransactionData aChange : getChanges()) {
					apply(aChange);
				}
			}

			/**
			 * Changes reach mValues only in commit, so a rolled-back branch has nothing here to
			 * undo.
			 */
			@Override
			protected void rollback() {
			}
		}
	}

	public static void main(final String[] theArgs) throws Exception {
		// Index 0 is the log file; each argument without '=' is reported and clears theArgs[0] as
		// a flag, so every bad pair is listed before the usage message.
		for (int i = 1; i < theArgs.length; i++) {
			if (!theArgs[i].contains("=")) {
				System.err.println("Not a key=value pair: " + theArgs[i]);
				theArgs[0] = null;
			}
		}
		// The length test comes first, so an empty array never reaches theArgs[0]; fewer than two
		// arguments means no pairs.
		if (theArgs.length < 2 || theArgs[0] == null) {
			System.err.println("Usage: java KeyValueExample.java LOG_FILE key=value [key=value ...]");
			System.exit(1);
		}

		// the single-file launcher loads this class apart from the library, which reads the logged change formats
		// through the context class loader
		Thread.currentThread().setContextClassLoader(KeyValueExample.class.getClassLoader());

		final File aFile = new File(theArgs[0]);
		final Store aFirst = new Store("first");
		final Store aSecond = new Store("second");

		try (TxLog aLog = TxLogs.disk(aFile)) {
			final DefaultTransactionManager aManager = new DefaultTransactionManager(aLog, DefaultTransactionStatus.FACTORY);
			final Transaction aTx = aManager.getTransaction();
			aTx.begin();
			final Store.StoreTx aFirstTx = aFirst.begin();
			final Store.StoreTx aSecondTx = aSecond.begin();
			aTx.join(aFirstTx);
			aTx.join(aSecondTx);
			// Alternates pairs between the branches: with LOG a=1 b=2 c=3, a=1 and c=3 go to first
			// and b=2 to second.
			for (int i = 1; i < theArgs.length; i++) {
				(i % 2 == 1 ? aFirstTx : aSecondTx).put(theArgs[i]);
			}
			aTx.commit();
			System.out.println("Transaction " + aTx.getId() + ": " + aTx.getState());
			// Closes any transaction still registered and stops the timeout thread while the log
			// is still open.
			aManager.close();
		}
		System.out.println("first:  " + aFirst.mValues);
		System.out.println("second: " + aSecond.mValues);

		System.out.println("Log records in " + aFile + ":");
		DiskTxLogReader.read(aFile, TxLogs.outputHandler(new PrintWriter(System.out)));

		final LogicalLog.Builder aBuilder = LogicalLog.builder();
		// A second pass over the file; build throws IncompleteLogException if a record names a
		// transaction that no earlier Started or Join record introduced.
		DiskTxLogReader.read(aFile, aBuilder);
		final LogicalLog aLogicalLog = aBuilder.build();
		// Replays a logged change into the store the way StoreTx.commit does; putting the same
		// pair again leaves the map unchanged.
		final DefaultRecoveryContext.RecoveryAction aRedo = (theStore, theChange) -> ((Store) theStore).apply(theChange);
		final RecoveryResult aResult = Recovery.initiate().recover(aLogicalLog, DefaultRecoveryContext.builder()
		                     .addResource(aFirst.id(), Suppliers.ofInstance(aFirst), aRedo, DefaultRecoveryContext.noOp())
		                     .addResource(aSecond.id(), Suppliers.ofInstance(aSecond), aRedo, DefaultRecoveryContext.noOp())
		                     .build());
		System.out.println(aLogicalLog.getRecoverableTransactions().isEmpty()
		                   ? "Recovery: no transaction needed recovery"
		                   : "Recovery: " + aLogicalLog.getRecoverableTransactions().size() + " transaction(s) recovered, " + (aResult.isSuccess() ? "all" : "not all") + " successfully");
	}
}
