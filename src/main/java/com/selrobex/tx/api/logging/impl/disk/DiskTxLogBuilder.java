package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.SizeRotationStrategy;
import com.selrobex.common.io.TimeRotationStrategy;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.impl.ReusePayloadLogFormat;

import java.io.File;
import java.io.IOException;

/**
 * <p>Builder for DiskTxLog instances</p>
 */
public final class DiskTxLogBuilder implements Copyable<DiskTxLogBuilder> {

    private int mBufferSize = 8096;

    private boolean mMemMapped = false;

	private LogFormat mFormat = ReusePayloadLogFormat.V1;

    private FileRotationStrategy mRotationStrategy = NO_ROTATION;

    private static final FileRotationStrategy NO_ROTATION = new FileRotationStrategy() {
        public boolean needsRotation(final File theFile) {
            return false;
        }
    };

	@Override
	public DiskTxLogBuilder copy() {
		DiskTxLogBuilder aBuilder = new DiskTxLogBuilder().bufferSize(mBufferSize)
		                                                  .format(mFormat);
        aBuilder.mRotationStrategy = this.mRotationStrategy;
        aBuilder.mMemMapped = this.mMemMapped;
        return aBuilder;
	}

	/**
	 * Set the format the log will be written in
	 *
	 * @param theFormat the format to use
	 * @return the transaction builder instance
	 */
	public DiskTxLogBuilder format(final LogFormat theFormat) {
		mFormat = theFormat;
		return this;
	}

	/**
	 * Sets the size of the write buffer
	 *
	 * @param theBufferSize the buffer size
	 * @return the transaction log builder
	 */
	public DiskTxLogBuilder bufferSize(final int theBufferSize) {
		mBufferSize = theBufferSize;
		return this;
	}

    /**
	 * Set the log to be memory-mapped.
	 * 
	 * @return the transaction log builder
	 */
	public DiskTxLogBuilder mmap() {
	    mMemMapped = true;
	    return this;
	}

    /**
     * Sets the disk transaction log not to rotate
     *
     * @return the transaction log builder
     */
    public DiskTxLogBuilder noRotation() {
        mRotationStrategy = NO_ROTATION;
        return this;
    }

    /**
     * Set the disk transaction log to rotate every time given by the duration string
     *
     * @param theInterval the rotation interval
     *
     * @return the transaction log builder
     */
    public DiskTxLogBuilder rotateEvery(final String theInterval) {
        mRotationStrategy = TimeRotationStrategy.create(theInterval);
        return this;
    }

    /**
     * Sets the disk transaction log to rotate every given number of milliseconds
     *
     * @param theTimeInMs the number of milliseconds to rotation
     * @return the transaction log builder
     */
    public DiskTxLogBuilder rotateEvery(final long theTimeInMs) {
        mRotationStrategy = new TimeRotationStrategy(theTimeInMs);
        return this;
    }

    /**
     * Sets the size to rotate the disk transaction log.  Size it set to the number of bytes.
     *
     * @param theSizeInBytes the size to rotate
     * @return the transaction log builder
     */
    public DiskTxLogBuilder rotateWhen(final long theSizeInBytes) {
        mRotationStrategy = new SizeRotationStrategy(theSizeInBytes);
        return this;
    }

	public DiskTxLog build(final File theFile) throws IOException {
		return new DiskTxLog(theFile, mFormat, mBufferSize, mRotationStrategy, mMemMapped);
	}
}
