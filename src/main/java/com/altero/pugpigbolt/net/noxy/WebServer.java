/*
 * Runs a loopback-only HTTP server that forwards local requests to a remote base URL. startServer
 * launches run on its own thread and blocks until run has either bound a socket and set
 * localBaseURL or failed to bind; run tries the configured port, falls back to any free port, then
 * accepts connections and hands each to a SocketHandler on a thread pool while the running flag is
 * set. stopServer clears that flag, and isProxyUrl recognises URLs aimed at this server by scheme
 * and host.
 */
package com.altero.pugpigbolt.net.noxy;

import android.net.Uri;
import android.util.Base64;

import com.altero.pugpigbolt.App;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Local web server supporting HTTP proxy for WebView requests.
 */
public class WebServer implements Runnable {
    /**
     * Rewritten by run when the requested port cannot be bound, so its final value is known only
     * after startServer returns.
     */
    public int port;
    private final String remoteBaseURL;
    private String localBaseURL;
    /**
     * Checked only between accepts, so stopServer takes effect when the next accept returns.
     */
    private final AtomicBoolean serverRunning = new AtomicBoolean();
    /**
     * Released once run has bound and built its executor, or has failed to bind any port, letting
     * startServer continue.
     */
    final private CountDownLatch serverStarted = new CountDownLatch(1);

    /**
     * Blank icon served directly for /favicon.ico requests.
     */
    static final byte[] FAVICON_ICO = Base64.decode(
            "AAABAAEAEBACAAEAAQCwAAAAFgAAACgAAAAQAAAAIAAAAAEAAQAAAAAAgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA////AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA",
            Base64.NO_WRAP);

    public WebServer(int proxyPort, String baseURL) {
        port = proxyPort;
        remoteBaseURL = baseURL;
    }

    @Override
    public void run() {
        // Binding to the loopback address makes the server reachable only from this device.
        final InetAddress localhost = InetAddress.getLoopbackAddress();

        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(port, 50, localhost);
        } catch (IOException e) {
            App.getLog().w("Web Server couldn't bind port %d: %s", port, e);
        }

        if (serverSocket == null) {
            try {
                // Port 0 asks the system for any free port; the chosen one is written back so
                // localBaseURL matches it.
                serverSocket = new ServerSocket(0, 50, localhost);
                port = serverSocket.getLocalPort();
            } catch (IOException e) {
                App.getLog().w("Web Server couldn't bind any free port: %s", port, e);
                serverStarted.countDown();
            }
        }

        if (serverSocket != null) {
            synchronized (this) {
                // Set under the same lock startServer holds while reading it, and it always names
                // localhost so isProxyUrl matches these URLs.
                localBaseURL = String.format(Locale.US, "http://%s:%s", "localhost", port);
            }

            try {
                LinkedBlockingQueue<Runnable> linkedBlockingDeque = new LinkedBlockingQueue<>();

                int cores = Runtime.getRuntime().availableProcessors();

                // Example: with 4 cores, 4 threads handle connections and the rest wait in the
                // unbounded queue, since ThreadPoolExecutor adds threads past the core size only
                // when the queue refuses a task.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(
                        cores,
                        cores * 16,
                        1L,
                        TimeUnit.SECONDS,
                        linkedBlockingDeque);

                App.getLog().v("Listening for %s/* (pool %s)", localBaseURL, cores);

                serverStarted.countDown();

                while (serverRunning.get()) {
                    try {
                        // accept blocks until a client connects; a failed accept or submission
                        // below is logged and the loop continues.
                        Socket socket = serverSocket.accept();
                        SocketHandler socketHandler = new SocketHandler(socket, remoteBaseURL);
                        executor.execute(socketHandler);
                    } catch (Exception e) {
                        App.getLog().w("Failed to handle socket: %s", e.getLocalizedMessage());
                    }
                }
            } catch (Exception e) {
                App.getLog().w("Failed to bind to socket: %s", e.getLocalizedMessage());
            }
        }
    }

    public String getLocalBaseURL() {
        return localBaseURL;
    }

    public WebServer startServer() {
        serverRunning.set(true);
        Thread serverThread = new Thread(this, "Web Server");
        serverThread.start();

        while (true) {
            App.getLog().v("Waiting for web server startup");
            try {
                // An interrupt is logged and the check below decides whether to wait again.
                serverStarted.await();
            } catch (InterruptedException e) {
                App.getLog().w("Web server startup interrupted: %s", e.getLocalizedMessage());
            }

            synchronized (this) {
                // The loop also ends when the latch opened after a bind failure; getLocalBaseURL
                // then stays null, so callers must check it.
                if (getLocalBaseURL() != null || serverStarted.getCount() == 0) {
                    break;
                }
            }
        }

        App.getLog().v("Web server started");
        return this;
    }

    public void stopServer() {
        serverRunning.set(false);
    }

    public static boolean isProxyUrl(Uri uri) {
        return  uri != null &&
                "http".equals(uri.getScheme()) &&
                "localhost".equals(uri.getHost());
    }
}
