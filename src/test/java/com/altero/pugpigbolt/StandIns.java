package com.altero.pugpigbolt;

import java.nio.file.Paths;

import standin.AuthServer;
import standin.PublicationServer;

/**
 * The stand-in servers under stubs/, started once a test process on port 443 of this machine: the app's host names
 * resolve here through stubs/hosts, and their certificate is trusted through the trust store (see pom.xml's argLine).
 */
public final class StandIns {
    private static PublicationServer publication;
    private static AuthServer auth;

    public static synchronized void start() throws Exception {
        // Synchronized with the null checks, repeated calls from each test class's @BeforeClass
        // start nothing new.
        if (publication == null) {
            publication = PublicationServer.start(Paths.get("stubs/publication/site"), 443, Paths.get("target/standin.p12"));
        }
        if (auth == null) {
            auth = AuthServer.start(Paths.get("stubs/auth/accounts.json"), 443, Paths.get("target/standin.p12"));
        }
    }
}
