/*
 * Callback that runs an action on one given value.
 */
package com.altero.pugpig.util;

public interface RunnableWith<T> {
	void run(T object);
}
