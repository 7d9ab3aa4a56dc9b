package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.PeekingDataInputStream;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.DefaultLogDataInput;
import com.selrobex.tx.api.logging.io.TxLogReader;
import com.google.common.io.ByteSource;
import com.google.common.io.Closer;
import com.google.common.io.Files;

import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * <p>Reader for a disk transaction log.</p>
 */
public final class DiskTxLogReader implements TxLogReader {

	/**
	 * Read a transaction log header from the file
	 * @param theFile the file take log the header from
	 *
	 * @return the header of the transaction log
	 */
	public static LogHeader<? extends LogFormat> getHeader(final File theFile) throws IOException {
		FileInputStream aIn = new FileInputStream(theFile);
		try {
			FileChannel aChannel = aIn.getChannel();

			PeekingDataInputStream aInput = new PeekingDataInputStream(Channels.newInputStream(aChannel));

			return LogFormats.readHeader(aInput);
		}
		finally {
			aIn.close();
		}
	}

	@Override
	public void read(final ByteSource theInput, final LogHandler theHandler) throws IOException {
		InputStream aStream = theInput.openStream();
		PeekingDataInputStream aInput = new PeekingDataInputStream(aStream);

		Closer aCloser = Closer.create();
		aCloser.register(aStream);

		try {
			LogHeader<? extends LogFormat> aHeader = LogFormats.readHeader(aInput);

			LogFormat<DataInput, ?> aFormat = (LogFormat<DataInput, ?>) aHeader.getFormat();

			DefaultLogDataInput aRealInput = new DefaultLogDataInput(aInput);

			aCloser.register(aRealInput);

			while (aInput.peek() != -1) {
				// if not the start record, then ... give us that byte and read the next 
				if (aInput.peek() != 2) {
					byte aByte = aInput.readByte();
					
					if (aByte != 0) {
						throw new IOException("Malformed start of record, 2 or 0 was expected, but was: " + aByte);
					}

					continue;
				}
				
				// when we meet a start record, read off the record!

				aInput.read();

				TxLogRecord aRecord = aFormat.readFrom(aRealInput);

				theHandler.handleRecord(aRecord);

				byte aMarkerByte = aInput.readByte();

				if (aMarkerByte != 3) {
					throw new IOException("Malformed end of record, 3 was expected, but was: " + aMarkerByte);
				}
			}
		}
		finally {
			aCloser.close();
		}
	}

	/**
	 * Read the contents of the given transaction log into the given handler
	 *
	 * @param theLog the log file
	 * @param theHandler the handler to call back for each record
	 *
	 * @throws java.io.IOException if there is an error reading the records
	 */
	public static void read(final File theLog, final LogHandler theHandler) throws IOException {
		RandomAccessFile aFile = new RandomAccessFile(theLog, "r");

		try {
			new DiskTxLogReader().read(Files.asByteSource(theLog), theHandler);
		}
		finally {
			aFile.close();
		}
	}
}
