/*
 * Checked exception that carries a RecoveryError, so recover can record its code and message
 * against the failed transaction.
 */
package com.selrobex.tx.api.logging.recovery;

public final class RecoveryException extends Exception{
	private final RecoveryError mError;
	public RecoveryException(final RecoveryError theError) {
		mError = theError;
	}

	public RecoveryException(final RecoveryError theError, final Throwable theCause) {
		super(theCause);
		mError = theError;
	}

	public RecoveryError getError() {
		return mError;
	}
}
