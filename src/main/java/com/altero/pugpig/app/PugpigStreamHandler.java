/*
 * URL stream handler class that PPAppUtils registers for custom protocols; it keeps a class
 * loader, by default the one that loaded it.
 */
package com.altero.pugpig.app;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class PugpigStreamHandler extends URLStreamHandler {

    private final ClassLoader classLoader;

    public PugpigStreamHandler () {
        classLoader = getClass().getClassLoader();
    }

    public PugpigStreamHandler (ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    protected URLConnection openConnection(URL arg0) {
        return null;
    }

}
