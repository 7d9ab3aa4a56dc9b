/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.io;

import java.io.File;

/**
 * Decides when a file is due to be rotated. Asking does not change the answer.
 */
public interface FileRotationStrategy {

	/**
	 * Returns whether the file is due to be rotated
	 *
	 * @param theFile the file
	 * @return true if the file should be rotated
	 */
	boolean needsRotation(File theFile);
}
