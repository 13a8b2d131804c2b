package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class AuthErrorTest {

    @Test
    public void messageIsTheCustomMessageElseTheOriginalErrorsElseTheCode() {
        // The three cases show the fallback order: the custom message first, then the cause's
        // message, then a text built from the code.
        IOException timeout = new IOException("timeout");
        assertEquals("Wrong voucher", new AuthError(-7, "Wrong voucher", timeout, false).getLocalizedMessage());
        assertEquals("timeout", new AuthError(-2, null, timeout, false).getLocalizedMessage());
        assertEquals("Authorisation error -9", new AuthError(-9).getLocalizedMessage());
    }
}
