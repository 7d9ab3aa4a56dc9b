/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.base;

/**
 * An object that can make an independent copy of itself.
 */
public interface Copyable<T> {

	/**
	 * Returns a copy of this object
	 * @return the copy
	 */
	T copy();
}
