/*
 * Single-method check on one value, returning true or false.
 */
package com.altero.pugpig.util;

public interface Predicate<T> {
	boolean test(T object);
}
