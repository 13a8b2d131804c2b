/*
 * Unchecked exception type that optionally carries a detail message up to RuntimeException.
 */
package com.altero.pugpig.util;

public class NotImplementedException extends RuntimeException {
    public NotImplementedException() { }
    public NotImplementedException(String s) { super(s); }
}
