package com.selrobex.tx.api;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.tx.api.util.PrimitiveTransactionDataFormats;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import org.junit.Test;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Checks that TransactionData round-trips through its format's writeTo and readFrom, and that data
 * created lazily from a ByteSource reads the serialized format first and then the payload. A
 * counting ByteSource confirms the lazy data closes each stream it opens, and a truncated source
 * must fail when read.
 */
public class TransactionDataTest {

	/**
	 * Writes only the payload through the data's format; the format itself is not in these bytes.
	 */
	private static byte[] write(final TransactionData theData) throws Exception {
		final ByteArrayDataOutput aOutput = ByteStreams.newDataOutput();
		theData.writeTo(aOutput);
		return aOutput.toByteArray();
	}

	@Test
	public void dataReadsBackThroughItsFormat() throws Exception {
		final TransactionData<String, KeyValueStore.Change> aChange = TransactionData.create(KeyValueStore.Change.Put, "a=1");
		assertEquals(aChange, KeyValueStore.Change.Put.readFrom(ByteStreams.newDataInput(write(aChange))));

		final TransactionData<Long, PrimitiveTransactionDataFormats> aLong = TransactionData.create(PrimitiveTransactionDataFormats.Long, 42L);
		// writeLong always writes exactly eight bytes, whatever the value.
		assertEquals(8, write(aLong).length);
		assertEquals(aLong, PrimitiveTransactionDataFormats.Long.readFrom(ByteStreams.newDataInput(write(aLong))));
	}

	@Test
	public void lazyDataReadsItsFormatThenItsPayload() throws Exception {
		final TransactionData<String, KeyValueStore.Change> aChange = TransactionData.create(KeyValueStore.Change.Put, "a=1");
		// The lazy source is laid out as the serialized format constant followed by the payload
		// bytes that write produces.
		final ByteSource aSource = ByteSource.concat(ByteSource.wrap(ByteStreams2.toByteArray(KeyValueStore.Change.Put)), ByteSource.wrap(write(aChange)));
		final AtomicInteger aOpen = new AtomicInteger();
		// Counts streams still open: openStream adds one and close subtracts one, so zero
		// afterwards means every opened stream was closed.
		final ByteSource aCounted = new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				aOpen.incrementAndGet();
				return new FilterInputStream(aSource.openStream()) {
					@Override
					public void close() throws IOException {
						aOpen.decrementAndGet();
						super.close();
					}
				};
			}
		};

		final TransactionData aLazy = TransactionData.create(aCounted);
		assertEquals(KeyValueStore.Change.Put, aLazy.getFormat());
		assertEquals("a=1", aLazy.getData());
		assertEquals(aChange, aLazy);
		// Reading the format, the data and comparing for equality must all close their streams
		// again.
		assertEquals("streams left open", 0, aOpen.get());

		try {
			// Only the first ten bytes of the source are kept, too few to read both format and
			// payload, and the failure surfaces as an unchecked exception.
			TransactionData.create(aSource.slice(0, 10)).getData();
			fail("a truncated source cannot be read");
		}
		catch (RuntimeException e) {
			// expected
		}
	}
}
