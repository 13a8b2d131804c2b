/*
 * Keeps a static map from lower-cased protocol names to handler classes, and for a requested
 * protocol creates a new handler from the registered class through its no-argument constructor. An
 * unregistered protocol returns null, and reflective instantiation failures are rethrown as Error.
 * One lazily created instance is shared.
 */
package com.altero.pugpig.app;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

class PugpigStreamHandlerFactory implements URLStreamHandlerFactory {

    private static Map<String, Class<? extends URLStreamHandler>> handlers = new HashMap<String, Class<? extends URLStreamHandler>>();
    private static PugpigStreamHandlerFactory instance;

    static PugpigStreamHandlerFactory getInstance() {
        if (instance == null) {
            instance = new PugpigStreamHandlerFactory();
        }
        return instance;
    }

    private PugpigStreamHandlerFactory() {
    }

    public static void registerProtocolHandler(String  protocol, Class<? extends URLStreamHandler> handler) {
        // Lower-casing makes "PUGPIG" and "pugpig" the same key; registering a protocol again
        // replaces its class.
        handlers.put(protocol.toLowerCase(), handler);
    }

    public static void unregisterProtocolHandler(String protocol) {
        handlers.remove(protocol != null ? protocol.toLowerCase() : null);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        URLStreamHandler handler = null;
        Class<? extends URLStreamHandler> handlerClass = handlers.get(protocol.toLowerCase());
        if (handlerClass != null) {
            try {
                handler = handlerClass.newInstance();
            } catch (InstantiationException e) {
                throw new Error(e);
            } catch (IllegalAccessException e) {
                throw new Error(e);
            }
        }
        return handler;
    }
}
