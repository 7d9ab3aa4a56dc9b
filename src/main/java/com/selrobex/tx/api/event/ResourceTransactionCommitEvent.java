package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;

/**
 * Signals that a resource transaction has committed its data.
 */
public final class ResourceTransactionCommitEvent extends ResourceTransactionEvent {

	/**
	 * The source is the resource transaction whose data was committed.
	 */
	public ResourceTransactionCommitEvent(final ResourceTransaction theSource) {
		super(theSource);
	}
}
