package com.altero.pugpig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test as Pugpig Products: its manifest, package, resources apk and assets, from the settings file that
 * build-resources.py writes for it (Bolt's tests use RobolectricTestRunner and Bolt's file).
 */
public class ProductsTestRunner extends RobolectricTestRunner {
    /**
     * A products/ prefix on the test classpath keeps this file apart from the default settings
     * path that RobolectricTestRunner reads for Bolt.
     */
    private static final String CONFIG = "/products/com/android/tools/test_config.properties";

    public ProductsTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = ProductsTestRunner.class.getResourceAsStream(CONFIG)) {
            // A missing file gives a null stream and load throws, so the run stops instead of
            // using other settings.
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
