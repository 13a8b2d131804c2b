/*
 * Starts the manifest's providers, then checks that Application.context() carries Products'
 * package name, its AppDelegate and Products' string values, and that the init provider throws
 * when it is created under the library's default authority.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ProviderInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PugpigProductsInitProvider;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Products' process start: its init provider, as its own manifest declares it, under its own package and resources. */
@RunWith(ProductsTestRunner.class)
public class ProductsProcessTest {
    @Test
    public void theInitProviderStartsProductsWithItsOwnPackageResourcesAndDelegate() throws Exception {
        // Providers are created once per process, so a later test sees the same start.
        ProductsStart.processStart();
        Context context = Application.context();
        assertEquals("com.altero.pugpig.products", context.getPackageName());
        assertTrue(Application.delegate() instanceof AppDelegate);
        assertEquals("Magazine Reader", context.getString(R.string.app_name)); // Products' own value of a shared name
        assertEquals("Library", context.getString(R.string.pugpig_title_docpicker_toolbar));
    }

    @Test
    public void theLibrarysDefaultAuthorityIsRefused() {
        ProviderInfo info = new ProviderInfo();
        // The library package plus the init suffix: create throws IllegalStateException for it.
        info.authority = "com.altero.pugpig.products.lib.pugpig.products.init";
        assertThrows(IllegalStateException.class,
                () -> Robolectric.buildContentProvider(PugpigProductsInitProvider.class).create(info));
    }
}
