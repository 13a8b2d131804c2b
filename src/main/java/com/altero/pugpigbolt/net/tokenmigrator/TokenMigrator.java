package com.altero.pugpigbolt.net.tokenmigrator;

/**
 * A custom module that moves a sign-in token stored by an earlier app into the store of the
 * Pugpig auth provider named by key, before that provider is set up (see Auth.addPugpigAuth).
 */
public interface TokenMigrator {
    void migrateIfNeeded(String key);
}
