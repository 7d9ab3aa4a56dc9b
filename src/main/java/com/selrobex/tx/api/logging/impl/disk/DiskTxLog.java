package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.MMapUtil;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.ByteBufferDataOutput;
import com.selrobex.tx.api.logging.impl.DefaultLogDataOutput;
import com.google.common.base.Function;
import com.google.common.io.Closer;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * <p>A thread-safe transaction log implementation which is written to disk.</p>
 */
public final class DiskTxLog implements TxLog {

    /**
     * The file which is being written to
     */
    private final File mSourceFile;

    /**
     * The actual file pointer onto the source file
     */
    private RandomAccessFile mFile;

    /**
     * The file channel onto the file
     */
    private FileChannel mChannel;

    /**
     * The IO buffer.  For non-mmap based storage, this will be a ByteBuffer, otherwise, this is a MappedByteBuffer.
     */
    private ByteBuffer mBuffer;

    /**
     * The size of the buffer to output
     */
    private final long mBufferSize;

    /**
     * The format the log is written in
     */
    private final LogFormat mLogFormat;

    /**
     * The FS rotation strategy
     */
    private final FileRotationStrategy mRotationStrategy;

    /**
     * True if this log has been closed
     */
    private boolean mClosed = false;

    /**
     * Indicates if the file should be memory-mapped
     */
    private final boolean mIsMmap;

    /**
     * Point to the output that is the logical end the log stream.
     */
    private DataOutput mOutput;

    /**
     * Create a disk-based transaction log.
     *
     * @param theFile the file to write the log to
     */
    DiskTxLog(final File theFile, final LogFormat theFormat, final int theBufferSize, final FileRotationStrategy theRotationStrategy, final boolean theMMap) throws IOException {
        mSourceFile = theFile;
        mRotationStrategy = theRotationStrategy;
        mLogFormat = theFormat;
        mBufferSize = theBufferSize;

        mIsMmap = theMMap;

        init();
    }

    private void init() throws IOException {
        mFile = new RandomAccessFile(mSourceFile, "rw");
        mChannel = mFile.getChannel();

        mChannel.truncate(0);

        LogFormats.writeHeader(mLogFormat.getHeader(), new DataOutputStream(Channels.newOutputStream(mChannel)));

        mBuffer = mIsMmap ? mChannel.map(FileChannel.MapMode.READ_WRITE, mChannel.position(), (int) mBufferSize) : ByteBuffer.allocate((int) mBufferSize);

        mOutput = new DefaultLogDataOutput(new ByteBufferDataOutput(mBuffer, new Function<Integer, ByteBuffer>() {
            @Override
            public ByteBuffer apply(final Integer theMinSize) {
                try {
                    newBuffer();
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return mBuffer;
            }
        }));
    }

    protected File getFile() {
        return mSourceFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized TxLog append(final TxLogRecord theRecord) throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot append to closed log");
        }

        if (mRotationStrategy.needsRotation(mSourceFile)) {
            flush();
        }

        // start of record marker
        mOutput.writeByte(2);
        mLogFormat.writeTo(theRecord, mOutput);
        // end of record marker
        mOutput.writeByte(3);

        return this;
    }

    /**
     * Drop what is buffered and truncate the file back to its header.
     */
    @Override
    public synchronized void clear() throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot clear a closed log");
        }

        mFile.close();

        unmap();

        init();
    }

    /**
     * Switch the output stream for the next buffer of data to be written.
     */
    private void newBuffer() throws IOException {
        _flush();

        if (mIsMmap && mBuffer instanceof MappedByteBuffer) {
            long aPos = mChannel.position() + mBuffer.position();
            MMapUtil.unmap((MappedByteBuffer) mBuffer);

            mBuffer = mChannel.map(FileChannel.MapMode.READ_WRITE,
                                   aPos,
                                   (int) mBufferSize);
            mChannel.position(aPos);
        }
    }

    /**
     * Flush the output buffer
     */
    public synchronized void flush() throws IOException {

        boolean aNeedsRotate = mRotationStrategy.needsRotation(mSourceFile);

        if (mClosed) {
            throw new IllegalStateException("Cannot flush a closed log");
        }

        _flush();

        FileLock aLock = mChannel.lock();
        try {
            if (aNeedsRotate) {
                Closer aCloser = Closer.create();
                aCloser.register(mChannel);
                aCloser.register(mFile);
                aCloser.close();

                unmap();

                Files2.rotate(mSourceFile);

                init();
            }
        }
        finally {
            try {
                aLock.release();
            }
            catch (ClosedChannelException e) {
                // the channel is already closed, which released the lock; the buffer was already flushed
            }
        }
    }

    /**
     * Release the mapping of a memory-mapped log's buffer, which must not be used afterwards.
     */
    private void unmap() {
        if (mIsMmap && mBuffer instanceof MappedByteBuffer) {
            MMapUtil.unmap((MappedByteBuffer) mBuffer);
        }
    }

    private void _flush() throws IOException {
        FileLock aLock = mChannel.lock();
        try {
            if (mIsMmap && mBuffer instanceof MappedByteBuffer) {
                ((MappedByteBuffer)mBuffer).force();
            }
            else {
                mBuffer.flip();
                mChannel.write(mBuffer);
                mBuffer.clear();
                mChannel.force(false);
            }
        }
        finally {
            aLock.release();
        }
    }

    /**
     * Close the log.  If there are any outstanding log entries to be written, force a complete flush of all.
     *
     * @throws IOException is there is an issue closing
     */
    @Override
    public synchronized void close() throws IOException {
        if (!mClosed) {
            _flush();

            mClosed = true;

            if (!mChannel.isOpen()) {
                return;
            }

            Closer aCloser = Closer.create();
            aCloser.register(mChannel);
            aCloser.register(mFile);
            aCloser.close();

            unmap();
        }
    }
}
