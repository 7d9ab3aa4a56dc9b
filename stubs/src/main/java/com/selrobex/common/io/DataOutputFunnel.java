/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes a value to a data output.
 */
public interface DataOutputFunnel<T, O extends DataOutput> {

	/**
	 * Writes the value to the output
	 *
	 * @param theValue the value
	 * @param theOutput the output
	 * @throws IOException if the value cannot be written
	 */
	void funnel(T theValue, O theOutput) throws IOException;
}
