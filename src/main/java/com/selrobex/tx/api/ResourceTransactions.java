package com.selrobex.tx.api;

import com.selrobex.tx.api.event.ResourceTransactionEvent;
import com.google.common.base.Function;
import com.google.common.eventbus.Subscribe;

/**
 * <p>Utility methods for dealing with {@link ResourceTransaction}s.</p>
 *
 */
public final class ResourceTransactions {

	/**
	 * Throws even when reached by reflection, so the class is never instantiated.
	 */
	private ResourceTransactions() {
		throw new AssertionError("no instances");
	}

	/**
	 * Registers the calls back when an object of the type {@code theType} is signaled by the work performed against the local
	 * resource.
	 *
	 * @param theTx the transaction to listen for events
	 * @param theType the type of the event
	 * @param theCallback the callback to notify
	 * @param <T> the type of the event
	 */
	public static <T extends ResourceTransactionEvent> void listenFor(final ResourceTransaction theTx, final Class<T> theType, final Function<T, Void> theCallback) {
		// The subscriber accepts every event and filters with isInstance, so subclasses of theType
		// also reach the callback. Its return value is ignored.
		theTx.register(new Object() {

			@Subscribe
			public void handleEvent(ResourceTransactionEvent theEvent) {
				if (theType.isInstance(theEvent)) {
					theCallback.apply(theType.cast(theEvent));
				}
			}

		});
	}
}
