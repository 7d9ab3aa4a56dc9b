package com.selrobex.tx.api.logging.protobuf;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputProcessor;
import com.selrobex.common.io.DataOutputFunnel;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.Protobuf;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.selrobex.tx.api.logging.io.LogDataOutput;
import com.google.common.base.Optional;
import com.google.common.io.Closer;
import com.google.common.io.CountingOutputStream;
import com.google.common.io.FileBackedOutputStream;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * <p>
 * The protobuf based log format.
 * </p>
 */
public enum ProtobufLogFormat implements LogFormat<LogDataInput, LogDataOutput> {
    /**
     * The first Protocol Buffer based format.  Each event is written as a length-delimited {@link Protobuf Protocol Buffer} based
     * message: a marker byte, a length header (encoded as a variable length unsigned integer), followed by the
     * bytes for the given {@link ProtobufLogging.TxEvent event} message.  Data payloads are written once, ahead of the
     * record which references them.
     */
    V1(1, new V1ReadFormat(), new V1WriteFormat());

    /**
     * A protocol buffer marker byte whenever a tx event is written
     */
    public static byte MARKER_RECORD = 1;

    /**
     * A protocol buffer marker byte whenever tx data is written
     */
    public static byte MARKER_DATA = 2;

    /**
     * The writer and reader for this format
     */
    private final transient DataOutputFunnel<TxLogRecord, LogDataOutput> mWriter;
    private final transient DataInputProcessor<TxLogRecord, LogDataInput> mReader;

    /**
     * The header used for this format
     */
    private final transient LogHeader<ProtobufLogFormat> mHeader;

    /**
     * The txid, resId, resTxId and data extensions must be registered before parsing. Otherwise
     * they are kept as unknown fields and getExtension returns defaults.
     */
    private static ExtensionRegistry EXTENSION_REGISTRY = ExtensionRegistry.newInstance();

    static {
        ProtobufLogging.registerAllExtensions(EXTENSION_REGISTRY);
    }

    /**
     * Create a new protobuf based format using the given version, reader and writer.
     *
     * @param theVersion the version
     * @param theReader the reader
     * @param theWriter the writer
     */
    ProtobufLogFormat(final int theVersion,
                      final DataInputProcessor<TxLogRecord, LogDataInput> theReader,
                      final DataOutputFunnel<TxLogRecord, LogDataOutput> theWriter) {
        mReader = theReader;
        mWriter = theWriter;
        // The header is built from the version and this constant while the constant is still being
        // constructed.
        mHeader = LogHeader.create(theVersion, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Protobuf Log Format";
    }

    @Override
    public void writeTo(TxLogRecord theData, LogDataOutput theOutput) throws IOException {
        mWriter.funnel(theData, theOutput);
    }

    @Override
    public TxLogRecord readFrom(LogDataInput theInput) throws IOException {
        return mReader.processInput(theInput);
    }

    @Override
    public LogHeader<ProtobufLogFormat> getHeader() {
        return mHeader;
    }

    /**
     * Writes records in the format described by {@link ProtobufLogFormat#V1}
     *
     */
    private static final class V1WriteFormat implements DataOutputFunnel<TxLogRecord, LogDataOutput> {

        @Override
        public void funnel(final TxLogRecord theData, final LogDataOutput theOutput) throws IOException {
            // Write any data out, if we haven't already marked this bit of data
            if (theData.getType() == TxLogRecord.RecordType.Update && !theOutput.containsData(theData.getData().get().getId())) {
                final TransactionData aData = theData.getData().get();
                theOutput.markData(aData.getId());

                theOutput.writeByte(MARKER_DATA);

                // Data block layout: marker byte, 8-byte id, 8-byte length, then the format bytes
                // followed by the payload bytes. The length covers both.
                theOutput.writeLong(aData.getId());

                // if we get a 'large' sized data payload, then we'll write it out to a temporary file
                // instead of right into the output stream, making it much easier to put content length information
                // into the output
                final FileBackedOutputStream os = new FileBackedOutputStream(10 * 1024 * 1024, true);
                final CountingOutputStream cs = new CountingOutputStream(os);
                final DataOutputStream aDataOutputStream = new DataOutputStream(cs);

                Closer aCloser = Closer.create();
                aCloser.register(os);

                try {
                    try {
                        // write the data.  We need to first write out the format
                        // before we write out the data itself.
                        aDataOutputStream.write(ByteStreams2.toByteArray(aData.getFormat()));
                        aData.writeTo(aDataOutputStream);
                    }
                    finally {
                        // Closing flushes the DataOutputStream, so the byte count read below
                        // includes everything written.
                        aDataOutputStream.close();
                    }

                    final InputStream is = os.asByteSource().openStream();

                    aCloser.register(is);

                    // The length is known only after the whole payload has been buffered, which is
                    // why it is not streamed straight to the output.
                    theOutput.writeLong(cs.getCount());

                    final byte[] aBuffer = new byte[4096];

                    int aNumRead;

                    while ((aNumRead = is.read(aBuffer)) != -1) {
                        theOutput.write(aBuffer, 0, aNumRead);
                    }
                }
                finally {
                    try {
                        aCloser.close();
                    }
                    finally {
                        // deletes the temporary file that a large payload was buffered to
                        os.reset();
                    }
                }
            }

            final ProtobufLogging.TxEvent.Builder aBuilder = ProtobufLogging.TxEvent.newBuilder()
                                                    .setLogId(theData.getLogId())
                                                    .setId(theData.getTxId())
                                                    .setType(ProtobufLogging.RecordType.valueOf(theData.getType().toInt()));
            switch (theData.getType()) {
                case Started:
                    aBuilder.setExtension(ProtobufLogging.txid, Cores.uid(theData.getUUID().get()));
                    break;
                case Join:
                    aBuilder.setExtension(ProtobufLogging.resId, ByteString.copyFrom(theData.getResourceId().get()));
                    aBuilder.setExtension(ProtobufLogging.resTxId, theData.getResourceTxId());
                    break;
                case Update:
                    // Only the payload id is stored in the event. The payload itself sits in a
                    // data block earlier in the stream.
                    aBuilder.setExtension(ProtobufLogging.data, theData.getData().get().getId());
                    break;
                default:
                    break;
            }

            // write the record marker
            theOutput.writeByte(MARKER_RECORD);

            final byte[] aBytes = aBuilder.build().toByteArray();

            // The length prefix is a varint. For example, a 300-byte message takes a 2-byte
            // prefix, and anything under 128 bytes takes 1 byte.
            Protobuf.writeRawVarint32(theOutput, aBytes.length);

            theOutput.write(aBytes);
        }
    }

    /**
     * Reads the format described by {@link ProtobufLogFormat#V1}
     *
     */
    private static final class V1ReadFormat implements DataInputProcessor<TxLogRecord, LogDataInput> {

        @Override
        public TxLogRecord processInput(final LogDataInput theInput) throws IOException {
            byte aMarker = theInput.readByte();

            // Data blocks before a record are consumed and registered through markDataRef until a
            // non-data marker is seen.
            while (aMarker == MARKER_DATA) {
                theInput.markDataRef();

                aMarker = theInput.readByte();
            }

            if (aMarker == MARKER_RECORD) {
                final int aLen = Protobuf.readRawVarint32(theInput);
                byte[] bytes = new byte[aLen];
                // Reads exactly the prefixed number of bytes. A truncated stream fails with
                // EOFException.
                theInput.readFully(bytes);

                ProtobufLogging.TxEvent aEvent = ProtobufLogging.TxEvent.getDefaultInstance().newBuilderForType().mergeFrom(bytes, EXTENSION_REGISTRY).build();

                switch (aEvent.getType()) {
                    case COMMIT:
                    case COMPLETE :
                    case DONE:
                    case ROLLBACK:
                    case PREPARE:
                    case DATA_COMPLETE:
                        // These event types carry no extensions, so the UUID, resource id and data
                        // are absent and the resource tx id is 0.
                        return new TxLogRecord(aEvent.getLogId(), TxLogRecord.RecordType.fromInt(aEvent.getType().getNumber()).orNull(), Optional.<UUID>absent(), aEvent.getId(), 0L, Optional.<byte[]>absent(), Optional.<TransactionData>absent());
                    case STARTED:
                        return new TxLogRecord(aEvent.getLogId(), TxLogRecord.RecordType.Started, Optional.of(Cores.uuid(aEvent.getExtension(ProtobufLogging.txid))), aEvent.getId(), 0L, Optional.<byte[]>absent(), Optional.<TransactionData>absent());
                    case JOIN:
                        return new TxLogRecord(aEvent.getLogId(), TxLogRecord.RecordType.Join, Optional.<UUID>absent(), aEvent.getId(), aEvent.getExtension(ProtobufLogging.resTxId), Optional.<byte[]>of(aEvent.getExtension(ProtobufLogging.resId).toByteArray()), Optional.<TransactionData>absent());
                    case UPDATE:
                        // The payload must have been marked earlier on this same input, either
                        // just before this record or before an earlier one.
                        final Optional<TransactionData> aData = theInput.getData(aEvent.getExtension(ProtobufLogging.data));

                        if (!aData.isPresent()) {
                            throw new IOException("Unknown or malformed tx event record, payload identifier for update event is not recognized");
                        }

                        return new TxLogRecord(aEvent.getLogId(), TxLogRecord.RecordType.Update, Optional.<UUID>absent(), aEvent.getId(), 0L, Optional.<byte[]>absent(), aData);
                    default:
                        throw new AssertionError();
                }
            }
            else {
                throw new IOException("Malformed log format, unknown record marker byte: " + aMarker);
            }
        }
    }
}
