package com.selrobex.tx.api.logging.io;

import java.io.DataOutput;

/**
 * <p>
 * An interface for data output. This basically just acts as a wrapper around an existing {@link DataOutput DataOutput} stream, but
 * provides additional methods.
 * </p>
 */
public interface LogDataOutput extends DataOutput {

    /**
     * Returns whether or not the given data ID has been marked before.
     *
     * @param theId the id to check
     * @return true if the data has been marked before
     */
    boolean containsData(long theId);

    /**
     * Marks the data id as being written, used for data payloads that only choose to write larger payloads once
     *
     * @param theId the id to mark
     */
    void markData(long theId);
}
