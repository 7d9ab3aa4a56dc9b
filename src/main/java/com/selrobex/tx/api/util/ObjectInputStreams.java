package com.selrobex.tx.api.util;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Object input streams that read classes written under other names.
 */
public final class ObjectInputStreams {

	private ObjectInputStreams() {
		throw new AssertionError();
	}

	/**
	 * Returns an object input stream that resolves a class whose name matches the predicate under the name the function
	 * gives; other classes resolve as usual.
	 *
	 * @param theInput the serialized input
	 * @param theRenamed which class names to resolve under another name
	 * @param theRename the name to resolve such a class under
	 * @return the object input stream
	 * @throws IOException if the stream header cannot be read
	 */
	public static ObjectInputStream transform(final InputStream theInput, final Predicate<String> theRenamed,
	                                          final Function<String, String> theRename) throws IOException {
		return new ObjectInputStream(theInput) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass theDesc) throws IOException, ClassNotFoundException {
				if (theRenamed.apply(theDesc.getName())) {
					return Class.forName(theRename.apply(theDesc.getName()), false, ObjectInputStreams.class.getClassLoader());
				}
				return super.resolveClass(theDesc);
			}
		};
	}
}
