package com.altero.pugpig;

import android.app.Activity;
import android.net.Uri;

import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpigbolt.AppStart;
import com.altero.pugpigbolt.StartApp;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command for Pugpig Products (./start products [link], see README): starts it from its launcher, or from a
 * link given as start.link, under its runner, and prints what the screen shows once it settles, as StartApp does. The
 * first start's help slides are closed, as a reader closes them, unless the link asks for them.
 */
@RunWith(ProductsTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProducts {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(StartProducts.class, "start"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String link = System.getProperty("start.link", "");
        Activity screen = ProductsStart.launch(link.isEmpty() ? null : Uri.parse(link));
        if (screen instanceof SlideshowActivity && !link.startsWith("pugpig://slideshow")) {
            screen = AppStart.back(); // the first start's help, closed as the reader closes it; a link's screen follows
        }
        StartApp.show(screen);
    }
}
