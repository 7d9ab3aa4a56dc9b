/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A data input stream that can look at its next byte without consuming it.
 */
public class PeekingDataInputStream extends DataInputStream {

	public PeekingDataInputStream(final InputStream theInput) {
		super(new PushbackInputStream(new BufferedInputStream(theInput)));
	}

	/**
	 * Returns the next byte without consuming it
	 *
	 * @return the next byte, or -1 at the end of the stream
	 * @throws IOException if the stream cannot be read
	 */
	public int peek() throws IOException {
		final int aByte = in.read();
		if (aByte != -1) {
			((PushbackInputStream) in).unread(aByte);
		}
		return aByte;
	}
}
