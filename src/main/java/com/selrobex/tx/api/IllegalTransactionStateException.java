package com.selrobex.tx.api;

/**
 * Thrown when a method is invoked on a transaction in an illegal state
 *
 */
public final class IllegalTransactionStateException extends Exception {

	private final TxState mFound;
	private final TxState mExpected;

	/**
	 * The expected state comes first. Both states are kept for callers and put into the message in
	 * that order.
	 */
	public IllegalTransactionStateException(TxState theExpected, TxState theFound) {
		super(String.format("Cannot complete transaction operation, %s expected, %s found.", theExpected, theFound));
		mExpected = theExpected;
		mFound = theFound;
	}

	public TxState getExpected() {
		return mExpected;
	}

	public TxState getFound() {
		return mFound;
	}
}
