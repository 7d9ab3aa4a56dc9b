/*
 * Event naming the resource transaction that joined; DefaultTransaction posts it after logging the
 * join and adding the participant.
 */
package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.Transaction;

/**
 * Indicates that a resource has joined a transaction
 */
public final class TransactionJoinEvent extends TransactionEvent {

	private final ResourceTransaction mJoined;

	public TransactionJoinEvent(final Transaction theTx, final ResourceTransaction theJoined) {
		super(theTx);
		mJoined = theJoined;
	}

	public ResourceTransaction getJoined() {
		return mJoined;
	}
}
