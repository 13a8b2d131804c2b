/*
 * A URL stream handler that returns null from openConnection for every URL, so no connection is
 * opened through it.
 */
package com.altero.pugpig.util;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class PPDummyStreamHandler extends URLStreamHandler {

    private final ClassLoader classLoader;

    public PPDummyStreamHandler() {
        classLoader = getClass().getClassLoader();
    }

    public PPDummyStreamHandler(ClassLoader _classLoader) {
        classLoader = _classLoader;
    }

    protected URLConnection openConnection(URL url) {
        return null;
    }
}
