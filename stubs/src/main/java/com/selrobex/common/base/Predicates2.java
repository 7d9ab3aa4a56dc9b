/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.base;

import com.google.common.base.Predicate;

/**
 * Additional Guava predicates.
 */
public final class Predicates2 {

	private Predicates2() {
		throw new AssertionError();
	}

	/**
	 * Predicates over strings.
	 */
	public static final class Strings {

		private Strings() {
			throw new AssertionError();
		}

		/**
		 * Returns a predicate that holds for the strings starting with the prefix.
		 *
		 * @param thePrefix the prefix
		 * @return the predicate
		 */
		public static Predicate<String> startsWith(final String thePrefix) {
			return new Predicate<String>() {
				@Override
				public boolean apply(final String theInput) {
					return theInput.startsWith(thePrefix);
				}
			};
		}
	}
}
