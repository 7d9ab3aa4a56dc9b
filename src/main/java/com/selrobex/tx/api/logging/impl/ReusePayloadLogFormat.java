/*
 * Serializes transaction log records so that each Update payload is written at most once per
 * output, keyed by its data id. The writer emits a data block (MARKER_DATA, id, length, format and
 * payload) the first time an id is seen, then writes the record with its data replaced by the Long
 * id. The reader consumes any data blocks before a MARKER_RECORD, reads the record, and swaps the
 * id back for the stored payload. The output and the input track which ids have been seen, so
 * records must be read back in the order they were written, starting from the same point.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.base.Functions2;
import com.selrobex.common.base.Predicates2;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputProcessor;
import com.selrobex.common.io.DataInputToInputStreamAdapter;
import com.selrobex.common.io.DataOutputFunnel;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.selrobex.tx.api.logging.io.LogDataOutput;
import com.selrobex.tx.api.util.ObjectInputStreams;
import com.selrobex.tx.api.util.PrimitiveTransactionDataFormats;
import com.google.common.base.Optional;
import com.google.common.io.Closer;
import com.google.common.io.CountingOutputStream;
import com.google.common.io.FileBackedOutputStream;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * <p>Transaction log format that only writes out unique data payloads.</p>
 */
public enum ReusePayloadLogFormat implements LogFormat<LogDataInput, LogDataOutput> {
	/**
	 * The default format (v1 of the log format)
	 */
    V1(1, new DefaultReadFormat(), new DefaultWriteFormat());

	/**
	 * Marker that a record follows (and other data)
	 */
	public static byte MARKER_RECORD = 0b01;

	/**
	 * Marker that a data reference follows
	 */
	public static byte MARKER_DATA = 0b10;

	/**
	 * The writer for the format
	 */
	private final transient DataOutputFunnel<TxLogRecord, LogDataOutput> mWriter;

	/**
	 * The reader for the format
	 */
	private final transient DataInputProcessor<TxLogRecord, LogDataInput> mReader;

    /**
     * The version header
     */
    private final transient LogHeader<ReusePayloadLogFormat> mHeader;

    /**
     * Create the Log in the given format
     *
     * @param theVersion the version of the format
     * @param theReader the logic to read an entry in the format
     * @param theWriter the logic to write an entry in the format
     */
    ReusePayloadLogFormat(final int theVersion, final DataInputProcessor<TxLogRecord, LogDataInput> theReader, final DataOutputFunnel<TxLogRecord, LogDataOutput> theWriter) {
		mReader = theReader;
		mWriter = theWriter;
        // The header pairs the version number with this constant, so code that reads a header back
        // can get this format from it.
        mHeader = LogHeader.create(theVersion, this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The same string is returned for every version constant.
		return "PR Log Format";
	}

	@Override
	public void writeTo(final TxLogRecord theData, final LogDataOutput theOutput) throws IOException {
		mWriter.funnel(theData, theOutput);
	}

	@Override
	public TxLogRecord readFrom(final LogDataInput theInput) throws IOException {
		return mReader.processInput(theInput);
	}

    @Override
    public LogHeader<ReusePayloadLogFormat> getHeader() {
        return mHeader;
    }

    /**
     * Writer that avoids writing out duplicate data values.
     */
    private static class DefaultWriteFormat implements DataOutputFunnel<TxLogRecord, LogDataOutput> {

		@Override
		public void funnel(final TxLogRecord theRecord, final LogDataOutput theDataOutput) throws IOException {
			TxLogRecord aRecord = theRecord;

			// Only Update payloads are deduplicated, and an Update record must carry data, because
			// an absent Optional throws on get(). Data on other record types is written inline
			// further down.
			if (theRecord.getType() == TxLogRecord.RecordType.Update) {
				long aId = theRecord.getData().get().getId();
				// When the id was already written, the block is skipped and the record below still
				// refers to the id.
				if (!theDataOutput.containsData(aId)) {
					theDataOutput.markData(aId);
					theDataOutput.write(MARKER_DATA);
					theDataOutput.writeLong(aId);

					// write out the payload of the object for reuse, and to support the marker
	                int aMaxBuffer = 10 * 1024 * 1024; // 10mb
	                // The payload is serialized into a buffer first because its length must be
	                // written before it. The buffer stays in memory up to 10 MiB and spills to a
	                // temporary file beyond that.
	                FileBackedOutputStream os = new FileBackedOutputStream(aMaxBuffer, true);
	
	                CountingOutputStream cs = new CountingOutputStream(os);
	                DataOutputStream aDataOutputStream = new DataOutputStream(cs);
	                InputStream is = null;
	
	                Closer aCloser = Closer.create();
	                aCloser.register(os);
	                try {
		                try {
							aDataOutputStream.write(ByteStreams2.toByteArray(theRecord.getData().get().getFormat()));
							theRecord.getData().get().writeTo(aDataOutputStream);
						}
						finally {
							// Closing pushes every byte into the buffer before the count is taken
							// and the bytes are read back.
							aDataOutputStream.close();
						}
	
		                is = os.asByteSource().openStream();
		                aCloser.register(is);
		                
		                // The length covers the format bytes plus the payload. For example, 20
		                // format bytes and a 100-byte payload give 120.
		                theDataOutput.writeLong(cs.getCount());
		                
		                byte[] aBuffer = new byte[4096];
		                int aNumRead = -1;
	
	                    // The copy runs in 4096-byte chunks. A 10,000-byte block goes out as 4096,
	                    // 4096 and 1808 bytes.
	                    while ((aNumRead = is.read(aBuffer)) != -1) {
	                        theDataOutput.write(aBuffer, 0, aNumRead);
	                    }
					}
					finally {
						// This closes both the buffer and the stream reading it, and it also runs
						// when the copy fails.
						aCloser.close();
					}
				}
					
				// use the id in place of the object
				aRecord = new TxLogRecord(theRecord.getLogId(), theRecord.getType(), theRecord.getUUID(), theRecord.getTxId(), theRecord.getResourceTxId(), theRecord.getResourceId(),  Optional.of(TransactionData.create(PrimitiveTransactionDataFormats.Long, aId)));
			}

			// Every record starts with this marker, whether or not a data block came before it.
			theDataOutput.writeByte(MARKER_RECORD);

			theDataOutput.writeInt(aRecord.getType().toInt());
			theDataOutput.writeLong(aRecord.getLogId());

			// A boolean flag says whether the two longs of the UUID follow.
			if (aRecord.getUUID().isPresent()) {
				theDataOutput.writeBoolean(true);
				UUID aId = aRecord.getUUID().get();
				theDataOutput.writeLong(aId.getMostSignificantBits());
				theDataOutput.writeLong(aId.getLeastSignificantBits());
			}
			else {
				theDataOutput.writeBoolean(false);
			}

			theDataOutput.writeLong(aRecord.getTxId());
			theDataOutput.writeLong(aRecord.getResourceTxId());

			// An absent resource id is written as length 0. The reader turns length 0 back into
			// absent, so an empty array also reads back as absent.
			byte[] aBytes = aRecord.getResourceId().or(new byte[0]);
			theDataOutput.writeShort((short) aBytes.length);
			if (aBytes.length > 0) {
				theDataOutput.write(aBytes);
			}

			// For an Update record this writes the Long format and the id, not the real payload.
			if (aRecord.getData().isPresent()) {
				TransactionData<?, ?> aData = aRecord.getData().get();
				theDataOutput.writeBoolean(true);
				theDataOutput.write(ByteStreams2.toByteArray(aData.getFormat()));
				aData.writeTo(theDataOutput);
			}
			else {
				theDataOutput.writeBoolean(false);
			}
		}
	}

    /**
     * Reader that resolves duplicate data values.
     */
    private static class DefaultReadFormat implements DataInputProcessor<TxLogRecord, LogDataInput> {
		/**
		 * Reads the fields in exactly the order the writer emits them after MARKER_RECORD.
		 */
		private TxLogRecord read(final DataInput theDataInput) throws IOException {
			int aTypeValue = theDataInput.readInt();

			Optional<TxLogRecord.RecordType> aRecordType = TxLogRecord.RecordType.fromInt(aTypeValue);

			if (!aRecordType.isPresent()) {
				throw new IOException("Malformed input, cannot recognize record type: " + aTypeValue);
			}

			long aLogId = theDataInput.readLong();

			boolean hasUUID = theDataInput.readBoolean();
			Optional<UUID> aId = Optional.absent();
			if (hasUUID) {
				aId = Optional.of(new UUID(theDataInput.readLong(), theDataInput.readLong()));
			}

			long aTxId = theDataInput.readLong();
			long aResTxId = theDataInput.readLong();

			// A length of zero or less leaves the resource id absent.
			int aArraySize = theDataInput.readShort();
			Optional<byte[]> aResId = Optional.absent();
			if (aArraySize > 0) {
				byte[] arr = new byte[aArraySize];
				theDataInput.readFully(arr);
				aResId = Optional.of(arr);
			}

			boolean hasData = theDataInput.readBoolean();
			Optional<TransactionData> aData = Optional.absent();

			if (hasData) {
				try {
					// The format object is read with Java deserialization. Class names starting
					// with a fixed prefix are rewritten before they are resolved, and the format
					// then reads its own payload from the same input.
					TransactionDataFormat aObj = (TransactionDataFormat) ObjectInputStreams.transform(DataInputToInputStreamAdapter.create(theDataInput),
                                                                                   Predicates2.Strings.startsWith("com.clarkparsia"),
                                                                                   Functions2.Strings.replace("clarkparsia", "selrobex")).readObject();

					aData = Optional.of(aObj.readFrom(theDataInput));
				}
				catch (ClassNotFoundException e) {
					// A class that is not found and an object that is not a format both end in the
					// same IOException.
					throw new IOException("Unknown or malformed transaction payload type");
				}
                catch (ClassCastException e) {
                    throw new IOException("Unknown or malformed transaction payload type");
                }
            }

			return new TxLogRecord(aLogId, aRecordType.get(), aId, aTxId, aResTxId, aResId, aData);
		}

		@Override
		public TxLogRecord processInput(final LogDataInput theDataInput) throws IOException {
			// Any number of data blocks can come before a record. Each one is handed to the input
			// so its payload can be looked up by id later.
			byte aMarker = theDataInput.readByte();

			while (aMarker == MARKER_DATA) {
				theDataInput.markDataRef();

				aMarker = theDataInput.readByte();
			}

			if (aMarker == MARKER_RECORD) {
				TxLogRecord aRecord = read(theDataInput);

				if (aRecord.getType() == TxLogRecord.RecordType.Update) {
					// For Update records the data read here is the Long id written in place of the
					// payload. It is resolved only if an earlier data block with that id was read
					// from this same input.
					long aId = (Long) aRecord.getData().get().getData();
					Optional<TransactionData> aData = theDataInput.getData(aId);
					if (!aData.isPresent()) {
						throw new IOException("Malformed or unknown data record");
					}
					aRecord = new TxLogRecord(aRecord.getLogId(), aRecord.getType(), aRecord.getUUID(), aRecord.getTxId(), aRecord.getResourceTxId(), aRecord.getResourceId(), aData);
				}

				return aRecord;
			}

			// Any marker other than the two defined ones, including one that comes after data
			// blocks, ends reading with an error.
			throw new IOException("Malformed log format, unknown record marker byte: " + aMarker);
        }
	}
}
