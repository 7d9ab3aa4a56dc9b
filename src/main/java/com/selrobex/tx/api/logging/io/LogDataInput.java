package com.selrobex.tx.api.logging.io;

import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Optional;

import java.io.DataInput;
import java.io.IOException;

/**
 * <p>
 * An interface for data input. This basically just acts as a wrapper around an existing {@link DataInput DataInput} stream, but
 * provides additional methods.
 * </p>
 */
public interface LogDataInput extends DataInput {

    /**
     * Marks a data reference, for later retrieval.
     *
     * @throws IOException if there is an error reading the data payload
     */
    void markDataRef() throws IOException;

    /**
     * Gets the given data and the given id.
     *
     * @param theId the ID of the data
     * @return the data, if it is present, will be empty if the data was not previously marked using {@code markDataRef}
     */
    Optional<TransactionData> getData(long theId) throws IOException;
}
