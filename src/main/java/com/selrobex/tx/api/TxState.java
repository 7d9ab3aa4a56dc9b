package com.selrobex.tx.api;

/**
 * Represents the different transaction states that the current thread/transaction may be in.
 *
 */
public enum TxState {
	/**
	 * Declaration order sets ordinal() and compareTo, so reordering changes both.
	 */
	Active,
	Inactive,
	Preparing,
	Prepared,
	Committing,
	Committed,
	RollingBack,
	Rolledback,
	Unknown,
	Closed
}
