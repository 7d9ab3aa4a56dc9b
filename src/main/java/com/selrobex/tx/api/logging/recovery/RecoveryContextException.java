/*
 * Checked exception thrown by RecoveryContext join, redo and undo, which Recovery turns into a
 * Context-coded RecoveryError.
 */
package com.selrobex.tx.api.logging.recovery;

public final class RecoveryContextException extends Exception {
	public RecoveryContextException(final String theMsg) {
		super(theMsg);
	}

	public RecoveryContextException(final String theMsg, final Throwable theCause) {
		super(theMsg, theCause);
	}
}
