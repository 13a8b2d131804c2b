/*
 * Callback that takes one T and returns nothing.
 */
package com.altero.pugpigbolt.util;

public interface IRunnableWith<T> {
    void run(T arg);
}
