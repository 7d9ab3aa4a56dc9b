/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.base;

import com.google.common.base.Function;

/**
 * Additional Guava functions.
 */
public final class Functions2 {

	private Functions2() {
		throw new AssertionError();
	}

	/**
	 * Functions over strings.
	 */
	public static final class Strings {

		private Strings() {
			throw new AssertionError();
		}

		/**
		 * Returns a function that replaces every occurrence of one text with another.
		 *
		 * @param theFrom the text to replace
		 * @param theTo the replacement
		 * @return the function
		 */
		public static Function<String, String> replace(final String theFrom, final String theTo) {
			return new Function<String, String>() {
				@Override
				public String apply(final String theInput) {
					return theInput.replace(theFrom, theTo);
				}
			};
		}
	}
}
