package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;

/**
 * Signals that a resource transaction is being closed
 */
public final class ResourceTransactionCloseEvent extends ResourceTransactionEvent {

	/**
	 * The source is the resource transaction being closed; EventObject rejects a null source.
	 */
	public ResourceTransactionCloseEvent(final ResourceTransaction theSource) {
		super(theSource);
	}
}
