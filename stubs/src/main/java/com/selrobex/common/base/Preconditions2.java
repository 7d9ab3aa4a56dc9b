/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.base;

/**
 * Precondition checks that throw an exception of the caller's choosing.
 */
public final class Preconditions2 {

	private Preconditions2() {
		throw new AssertionError();
	}

	/**
	 * Throws a new exception of the given type, carrying the message, when the condition is false.
	 *
	 * @param theCondition the condition that must hold
	 * @param theType the type of exception to throw; it must have a public constructor taking a String
	 * @param theMsg the message of the exception
	 * @throws E when the condition is false
	 */
	public static <E extends Exception> void check(final boolean theCondition, final Class<E> theType, final String theMsg) throws E {
		if (theCondition) {
			return;
		}

		final E anException;
		try {
			anException = theType.getConstructor(String.class).newInstance(theMsg);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create an exception of type " + theType, e);
		}
		throw anException;
	}
}
