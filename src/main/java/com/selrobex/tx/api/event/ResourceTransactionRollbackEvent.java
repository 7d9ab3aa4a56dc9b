package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;

/**
 * Signals that the {@link ResourceTransaction} has been rolled back.
 */
public final class ResourceTransactionRollbackEvent extends ResourceTransactionEvent {

	/**
	 * The source is the resource transaction that was rolled back.
	 */
	public ResourceTransactionRollbackEvent(final ResourceTransaction theSource) {
		super(theSource);
	}

}
