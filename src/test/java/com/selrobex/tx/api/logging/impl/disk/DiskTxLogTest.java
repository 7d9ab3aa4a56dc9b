package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.tx.api.KeyValueStore;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.ReusePayloadLogFormat;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.protobuf.ProtobufLogFormat;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.primitives.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Writes real transactions to disk logs built with different options and reads them back with
 * DiskTxLogReader, comparing each record's text as written with its text as read. Cases cover both
 * log formats with and without memory mapping, a payload above ten megabytes, the default format
 * and header version, rotation by size and by time, headers naming renamed classes, files whose
 * header is not a LogHeader, and clear. The commit and read helpers are public and static for use
 * by other tests.
 */
public class DiskTxLogTest {

	@Rule
	public final TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Runs committed transactions over the log; returns the records written, as text
	 */
	public static List<String> commit(final TxLog theLog, final int theCount, final String theValue) throws Exception {
		// The wrapping log records each record's text before passing it on; clear, flush and close
		// only delegate.
		final List<String> aWritten = Lists.newArrayList();
		final TxLog aRecording = new TxLog() {
			@Override
			public TxLog append(final TxLogRecord theRecord) throws IOException {
				aWritten.add(theRecord.toString());
				return theLog.append(theRecord);
			}

			@Override
			public void clear() throws IOException {
				theLog.clear();
			}

			@Override
			public void flush() throws IOException {
				theLog.flush();
			}

			@Override
			public void close() throws IOException {
				theLog.close();
			}
		};

		final DefaultTransactionManager aManager = new DefaultTransactionManager(aRecording, DefaultTransactionStatus.FACTORY);
		for (int i = 0; i < theCount; i++) {
			final Transaction aTx = aManager.getTransaction();
			aTx.begin();
			// Each transaction joins two new stores, the first with two puts and the second with
			// one, all carrying theValue, so its length sets the payload size.
			aTx.join(new KeyValueStore("first").begin().put("a" + i, theValue).put("b" + i, theValue));
			aTx.join(new KeyValueStore("second").begin().put("c" + i, theValue));
			aTx.commit();
		}
		return aWritten;
	}

	public static List<String> read(final File... theFiles) throws IOException {
		final TxLogs.CollectionLogHandler<ImmutableList<TxLogRecord>> aHandler = TxLogs.collectingHandler(ImmutableList.<TxLogRecord>builder());
		// Files are read in the order given into one collector, so rotated files must be listed
		// oldest first.
		for (File aFile : theFiles) {
			DiskTxLogReader.read(aFile, aHandler);
		}

		final List<String> aRead = Lists.newArrayList();
		for (TxLogRecord aRecord : aHandler.get()) {
			aRead.add(aRecord.toString());
		}
		return aRead;
	}

	@Test
	public void everyRecordReadsBackInEachFormat() throws Exception {
		// A 300-character value is larger than the 64-byte buffer, so each change record overflows
		// it.
		final String aLarge = Strings.repeat("x", 300);
		for (LogFormat aFormat : new LogFormat[] { ReusePayloadLogFormat.V1, ProtobufLogFormat.V1 }) {
			for (boolean aMMap : new boolean[] { false, true }) {
				final File aFile = mFolder.newFile();
				final DiskTxLogBuilder aBuilder = TxLogs.buildDiskLog().bufferSize(64).format(aFormat);
				final TxLog aLog = (aMMap ? aBuilder.mmap() : aBuilder).build(aFile);
				final List<String> aWritten = commit(aLog, 20, aLarge);
				aLog.close();

				// The message names the format and mmap case, so a failure shows which of the four
				// combinations broke.
				assertEquals(aFormat + (aMMap ? " mmap" : ""), aWritten, read(aFile));
				assertEquals(aFormat, DiskTxLogReader.getHeader(aFile).getFormat());
			}
		}
	}

	/**
	 * A payload of as many zero bytes as its value
	 */
	private enum Zeros implements TransactionDataFormat<Integer, Zeros> {
		Bytes;

		@Override
		public TransactionData<Integer, Zeros> readFrom(final DataInput theInput) throws IOException {
			final int aLength = theInput.readInt();
			// Skips the zero bytes that writeTo put after the length, so the payload is not held
			// in memory.
			theInput.skipBytes(aLength);
			return TransactionData.create(this, aLength);
		}

		@Override
		public void writeTo(final TransactionData<Integer, Zeros> theData, final DataOutput theSink) throws IOException {
			theSink.writeInt(theData.getData());
			// A new byte array is all zeros; its length is the value, so a negative value throws
			// NegativeArraySizeException.
			theSink.write(new byte[theData.getData()]);
		}
	}

	@Test
	public void aPayloadOverTenMegabytesLeavesNoTemporaryFile() throws Exception {
		// Counts temporary files named FileBackedOutputStream before and after the write; equal
		// counts mean any spill file was removed.
		final File aTemp = new File(System.getProperty("java.io.tmpdir"));
		final FilenameFilter aSpill = (theDir, theName) -> theName.startsWith("FileBackedOutputStream");
		final int aBefore = aTemp.list(aSpill).length;

		final TxLog aLog = TxLogs.buildDiskLog().format(ProtobufLogFormat.V1).build(mFolder.newFile());
		// 11 * 1024 * 1024 = 11,534,336 bytes, above 10 * 1024 * 1024 = 10,485,760.
		aLog.append(TxLogRecord.update(TransactionData.create(Zeros.Bytes, 11 * 1024 * 1024), 1));
		aLog.close();

		assertEquals(aBefore, aTemp.list(aSpill).length);
	}

	@Test
	public void theDefaultFormatIsReusePayload() throws Exception {
		final File aFile = mFolder.newFile();
		final TxLog aLog = TxLogs.disk(aFile);
		final List<String> aWritten = commit(aLog, 1, "1");
		aLog.close();

		final LogHeader<? extends LogFormat> aHeader = DiskTxLogReader.getHeader(aFile);
		assertEquals(ReusePayloadLogFormat.V1, aHeader.getFormat());
		// The default log writes a header with format ReusePayloadLogFormat.V1 and version 1.
		assertEquals(1, aHeader.getVersion());

		final StringWriter aOutput = new StringWriter();
		// The output handler prints one line per record, matching each record's text as commit
		// collected it.
		DiskTxLogReader.read(aFile, TxLogs.outputHandler(new PrintWriter(aOutput)));
		assertEquals(aWritten, Lists.newArrayList(aOutput.toString().split(System.lineSeparator())));
	}

	@Test
	public void rotationBySizeKeepsEveryRecordInOneOfTheFiles() throws Exception {
		final File aFile = mFolder.newFile("tx.log");
		// A 64-byte buffer and rotateWhen(500), so five transactions with 100-character values
		// cross the threshold several times.
		final TxLog aLog = TxLogs.buildDiskLog().bufferSize(64).rotateWhen(500).build(aFile);
		// the records are larger than the buffer, so each fills it while rotation is due
		final List<String> aWritten = commit(aLog, 5, Strings.repeat("x", 100));
		aLog.close();

		final List<File> aFiles = Lists.newArrayList();
		// Rotated files are named path.1, path.2 and so on; the scan stops at the first missing
		// number, and the live file is read last.
		for (int i = 1; new File(aFile.getPath() + "." + i).exists(); i++) {
			aFiles.add(new File(aFile.getPath() + "." + i));
		}
		// At least two rotations must have happened.
		assertTrue("rotated files: " + aFiles, aFiles.size() >= 2);
		aFiles.add(aFile);

		assertEquals(aWritten, read(aFiles.toArray(new File[0])));
	}

	@Test
	public void rotationByTimeStartsTheClockAfreshForTheNewFile() throws Exception {
		// two logs from one builder share its strategy, and each rotates on its own clock
		final DiskTxLogBuilder aBuilder = TxLogs.buildDiskLog().rotateEvery("500ms");
		final File[] aFiles = { mFolder.newFile("tx.log"), mFolder.newFile("copy.log") };
		// copy gives a builder of its own for the second log.
		final TxLog[] aLogs = { aBuilder.build(aFiles[0]), aBuilder.copy().build(aFiles[1]) };
		final List<List<String>> aWritten = Lists.newArrayList(commit(aLogs[0], 1, "1"), commit(aLogs[1], 1, "1"));
		// Sleeps 700 ms, past the 500 ms period, so the next commit in each log rotates once.
		Thread.sleep(700);
		for (int i = 0; i < aLogs.length; i++) {
			aWritten.get(i).addAll(commit(aLogs[i], 1, "2"));
			aLogs[i].close();

			// Only one rotation per log: path.1 holds the first commit, the live file the second,
			// and no path.2 exists.
			assertFalse(new File(aFiles[i].getPath() + ".2").exists());
			assertEquals(aWritten.get(i), read(new File(aFiles[i].getPath() + ".1"), aFiles[i]));
		}

		try {
			// A period of "2 weeks" is refused with IllegalArgumentException.
			TxLogs.buildDiskLog().rotateEvery("2 weeks");
			fail();
		}
		catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void headersUnderTheOldClassNamesStillRead() throws Exception {
		final File aFile = mFolder.newFile();
		final TxLog aLog = TxLogs.disk(aFile);
		final List<String> aWritten = commit(aLog, 1, "1");
		aLog.close();

		// the header is the log's first bytes; each class name in it is a string with its two-byte length before it
		final byte[] aBytes = Files.toByteArray(aFile);
		// The header length is the size of the format's header serialized alone, which is where
		// the records begin in the file.
		final int aHeaderLength = ByteStreams2.toByteArray(ReusePayloadLogFormat.V1.getHeader()).length;
		// ISO-8859-1 maps each byte to one char and back, so the header can be edited as a string
		// and written back byte for byte.
		final StringBuilder aHeader = new StringBuilder(new String(aBytes, 0, aHeaderLength, Charsets.ISO_8859_1));
		for (int i = aHeader.indexOf("com.selrobex."); i >= 0; i = aHeader.indexOf("com.selrobex.", i)) {
			// The length is read big-endian from the two chars before the name.
			final int aLength = aHeader.charAt(i - 2) << 8 | aHeader.charAt(i - 1);
			// The replacement is three characters longer, so the length prefix must be rewritten
			// with the new length.
			final String aName = aHeader.substring(i, i + aLength).replace("selrobex", "clarkparsia");
			// Writes the new length as high byte then low byte, e.g.
			// "com.selrobex.tx.api.logging.LogHeader" has 37 characters and becomes a 40-character
			// name with prefix 0 and 40.
			aHeader.replace(i - 2, i + aLength, "" + (char) (aName.length() >> 8) + (char) (aName.length() & 0xFF) + aName);
			// The name still starts at i after the replacement, so this moves past it before the
			// next search.
			i += aName.length();
		}
		// The edited, longer header is joined with the original record bytes, which are left
		// unchanged.
		Files.write(Bytes.concat(aHeader.toString().getBytes(Charsets.ISO_8859_1), Arrays.copyOfRange(aBytes, aHeaderLength, aBytes.length)), aFile);
		assertTrue(new String(Files.toByteArray(aFile), Charsets.ISO_8859_1).contains("com.clarkparsia.tx.api.logging.LogHeader"));

		assertEquals(ReusePayloadLogFormat.V1, DiskTxLogReader.getHeader(aFile).getFormat());
		assertEquals(aWritten, read(aFile));
	}

	@Test
	public void aHeaderHoldingAnythingButALogHeaderIsRefused() throws Exception {
		// Each object is serialized as the whole file, a list and the format constant itself, and
		// neither may be accepted as a log header.
		for (Object aHeader : new Object[] { Lists.newArrayList("not a header"), ReusePayloadLogFormat.V1 }) {
			final File aFile = mFolder.newFile();
			Files.write(ByteStreams2.toByteArray((java.io.Serializable) aHeader), aFile);
			try {
				read(aFile);
				fail(aHeader + " read as a header");
			}
			catch (IOException e) {
				// expected
			}
		}
	}

	@Test
	public void clearTruncatesTheLogToItsHeader() throws Exception {
		final File aFile = mFolder.newFile();
		// Records go to disk through a 64-byte buffer before clear is called.
		final TxLog aLog = TxLogs.buildDiskLog().bufferSize(64).build(aFile);
		commit(aLog, 2, "1");
		aLog.clear();
		final List<String> aWritten = commit(aLog, 1, "2");
		aLog.close();

		// After clear, only the transaction committed afterwards reads back.
		assertEquals(aWritten, read(aFile));
	}
}
