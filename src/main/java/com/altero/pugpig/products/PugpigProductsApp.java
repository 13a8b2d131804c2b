/*
 * Application subclass that adds nothing to the platform's default startup.
 */
package com.altero.pugpig.products;

import android.app.Application;

public class PugpigProductsApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
