/*
 * Provides listenFor, which registers an anonymous subscriber on a Transaction; the subscriber
 * receives every TransactionEvent and passes only instances of the requested class to the
 * callback.
 */
package com.selrobex.tx.api;

import com.selrobex.tx.api.event.TransactionEvent;
import com.google.common.base.Function;
import com.google.common.eventbus.Subscribe;

/**
 * <p>Utility methods for dealing with {@link Transaction}s.</p>
 */
public final class Transactions {

	private Transactions() {
		throw new AssertionError("no instances");
	}

	public static <T extends TransactionEvent> void listenFor(final Transaction theTx, final Class<T> theType, final Function<T, Void> theCallback) {
		theTx.register(new Object() {

			@Subscribe
			public void handle(TransactionEvent theEvent) {
				// isInstance also matches subclasses of the requested type.
				if (theType.isInstance(theEvent)) {
					theCallback.apply(theType.cast(theEvent));
				}
			}

		});
	}
}
