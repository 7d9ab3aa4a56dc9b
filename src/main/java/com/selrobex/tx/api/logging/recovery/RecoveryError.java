package com.selrobex.tx.api.logging.recovery;

/**
 * Pairs an error code with the message describing what recovery found.
 */
public final class RecoveryError {
	private final String mMsg;
	private final Code mCode;

	/**
	 * Only TxFatal and TxMixed report needsManualResolution. NoRecovery, TxIllegal and Context
	 * report false, even though Context may have partly altered resources.
	 */
	public enum Code {
		
		/**
		 * The recovery could be re-attempted and that transaction fell
		 * into a rollback state.  The backing resources were unaffected 
		 */
		NoRecovery(),

		/**
		 * The recovery was not attempted because the transaction timed out
		 * or fell into a status that would have likely prevented 
		 * one of the phases of committing the transaction
		 */
		TxIllegal(),

		/**
		 * The recovery context produced an exception, could have partially altered
		 * the backing transactional resources
		 */
		Context,

		/**
		 * The recovery transaction produced an unrecoverable failure or produced
		 * mixed results.
		 */
		TxFatal(true),
		TxMixed(true);

		private final boolean mNeedsManualResolution;

		Code() {
			this(false);
		}

		Code(boolean theNeedsManualResolution) {
			mNeedsManualResolution = theNeedsManualResolution;
		}

		public boolean needsManualResolution() {
			return mNeedsManualResolution;
		}
	}

	private RecoveryError(Code theCode, String theMsg) {
		mCode = theCode;
		mMsg = theMsg;
	}

	public String getMessage() {
		return mMsg;
	}

	public Code getCode() {
		return mCode;
	}

	public static RecoveryError fatal(final String theMsg) {
		return new RecoveryError(Code.TxFatal, theMsg);
	}

	public static RecoveryError illegal(final String theMsg) {
		return new RecoveryError(Code.TxIllegal, theMsg);
	}

	public static RecoveryError noRecovery(final String theMsg) {
		return new RecoveryError(Code.NoRecovery, theMsg);
	}

	public static RecoveryError mixed(final String theMsg) {
		return new RecoveryError(Code.TxMixed, theMsg);
	}

	public static RecoveryError context(final String theMsg) {
		return new RecoveryError(Code.Context, theMsg);
	}
}
