/*
 * Callback that takes a T and a U and returns nothing.
 */
package com.altero.pugpigbolt.util;

public interface IRunnableWith2<T, U> {
    void run(T arg1, U arg2);
}
