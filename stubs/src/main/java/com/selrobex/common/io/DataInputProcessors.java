/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.io;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Common data input processors.
 */
public final class DataInputProcessors {

	private DataInputProcessors() {
		throw new AssertionError();
	}

	/**
	 * Returns a processor that reads one Java-serialized object, and not a byte past it. Classes are looked up through the
	 * thread's context class loader first, so that a caller's own classes resolve when they are loaded apart from this library.
	 *
	 * @return the processor
	 */
	public static DataInputProcessor<Object, DataInput> serializable() {
		return new DataInputProcessor<Object, DataInput>() {
			@Override
			public Object processInput(final DataInput theInput) throws IOException {
				try {
					return new ObjectInputStream(DataInputToInputStreamAdapter.create(theInput)) {
						@Override
						protected Class<?> resolveClass(final ObjectStreamClass theDesc) throws IOException, ClassNotFoundException {
							try {
								return Class.forName(theDesc.getName(), false, Thread.currentThread().getContextClassLoader());
							}
							catch (ClassNotFoundException e) {
								return super.resolveClass(theDesc);
							}
						}
					}.readObject();
				}
				catch (ClassNotFoundException e) {
					throw new IOException("Unknown serialized class", e);
				}
			}
		};
	}
}
