/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.io;

import java.io.File;

/**
 * Rotates a file once it has reached a size.
 */
public final class SizeRotationStrategy implements FileRotationStrategy {

	private final long mBytes;

	/**
	 * @param theBytes the size, in bytes, at which the file is rotated
	 */
	public SizeRotationStrategy(final long theBytes) {
		mBytes = theBytes;
	}

	@Override
	public boolean needsRotation(final File theFile) {
		return theFile.length() >= mBytes;
	}
}
