/*
 * Callback that receives one argument of type T when run.
 */
package com.altero.pugpigaudio.util;

public interface RunnableWith<T> {
    public void run(T arg);
}
