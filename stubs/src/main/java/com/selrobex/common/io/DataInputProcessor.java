/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads a value from a data input.
 */
public interface DataInputProcessor<T, I extends DataInput> {

	/**
	 * Reads the next value from the input
	 *
	 * @param theInput the input
	 * @return the value read
	 * @throws IOException if the value cannot be read
	 */
	T processInput(I theInput) throws IOException;
}
