/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File utilities.
 */
public final class Files2 {

	private Files2() {
		throw new AssertionError();
	}

	/**
	 * Moves the file aside to the first free sibling name (tx.log.1, tx.log.2, ...), so that a new file can take its name.
	 *
	 * @param theFile the file to rotate
	 * @return the file it was moved to
	 * @throws IOException if the file cannot be moved
	 */
	public static File rotate(final File theFile) throws IOException {
		int aIndex = 1;
		File aTarget = new File(theFile.getPath() + "." + aIndex);
		while (aTarget.exists()) {
			aTarget = new File(theFile.getPath() + "." + (++aIndex));
		}

		Files.move(theFile.toPath(), aTarget.toPath());
		return aTarget;
	}
}
