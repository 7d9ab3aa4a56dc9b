/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.io;

import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;

import sun.misc.Unsafe;

/**
 * Memory-mapping utilities.
 */
public final class MMapUtil {

	private static final Unsafe UNSAFE;

	static {
		try {
			final Field aField = Unsafe.class.getDeclaredField("theUnsafe");
			aField.setAccessible(true);
			UNSAFE = (Unsafe) aField.get(null);
		}
		catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private MMapUtil() {
		throw new AssertionError();
	}

	/**
	 * Releases the mapping at once; the buffer must not be used afterwards.
	 *
	 * @param theBuffer the mapped buffer
	 */
	public static void unmap(final MappedByteBuffer theBuffer) {
		UNSAFE.invokeCleaner(theBuffer);
	}
}
