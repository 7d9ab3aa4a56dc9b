package com.selrobex.tx.api.logging;

/**
 * Checked exception with a message only; there is no cause-taking constructor.
 */
public final class IncompleteLogException extends Exception {

    /**
     * Create the exception with the specified message
     * @param theMsg the message of the exception
     */
    public IncompleteLogException(final String theMsg) {
        super(theMsg);
    }
}
