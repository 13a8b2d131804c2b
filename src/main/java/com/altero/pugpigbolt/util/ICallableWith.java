/*
 * Callback that takes one T and returns an R.
 */
package com.altero.pugpigbolt.util;

public interface ICallableWith<T,R> {
    R call(T arg);
}
