package com.altero.pugpig.util;

/** An error of a domain and a code, with its details; an "originalError" among them is its cause. */
public class DomainError extends Exception {
    public DomainError(String domain, int code) {
        this(domain, code, null);
    }

    public DomainError(String domain, int code, Dictionary userInfo) {
        super(domain + " error " + code, userInfo != null && userInfo.objectForKey("originalError") instanceof Throwable ? (Throwable) userInfo.objectForKey("originalError") : null);
    }
}
