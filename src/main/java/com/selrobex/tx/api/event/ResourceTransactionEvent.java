package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;

import java.util.EventObject;

/**
 * Indicates that an event has occurred with a resource transaction.
 */
public class ResourceTransactionEvent extends EventObject {

	/**
	 * EventObject rejects a null source, so every event carries its resource transaction.
	 */
	public ResourceTransactionEvent(final ResourceTransaction theSource) {
		super(theSource);
	}

	/**
	 * Narrows the return type; the cast holds because the only constructor takes a
	 * ResourceTransaction.
	 */
	@Override
	public ResourceTransaction getSource() {
		return (ResourceTransaction) super.getSource();
	}
}
