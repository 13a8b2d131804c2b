package com.altero.pugpig.util;

import java.util.List;

/** List helpers for the pickers. */
public class PPArrayUtils {
    /** True where both are null, or both hold equal elements in the same order. */
    public static boolean arraysAreEqual(List<?> a, List<?> b) {
        return a == null ? b == null : a.equals(b);
    }
}
