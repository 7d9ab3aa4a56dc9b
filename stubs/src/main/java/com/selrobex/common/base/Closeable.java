/*
 * Stand-in for the maker's common library (com.selrobex.common), which no registry serves:
 * a small working replacement holding only what this project calls.
 */
package com.selrobex.common.base;

/**
 * A resource that can be closed; implementations may narrow {@code close()} so that it throws nothing.
 */
public interface Closeable extends AutoCloseable {
}
