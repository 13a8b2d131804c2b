package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import com.altero.pugpigbolt.android.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Robolectric runs the app's code with the resources that the build's aapt step packaged. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test
    @Config(qualifiers = "land")
    public void runsWithTheAppResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("News Reader", context.getString(R.string.app_name));
        assertEquals(Device.OrientationState.Landscape, new Device(context).getOrientationState());
    }
}
