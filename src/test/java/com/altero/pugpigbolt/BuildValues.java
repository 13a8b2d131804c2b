package com.altero.pugpigbolt;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's resources as another build of it has them: the build sets R.bool.allow_config_updates and
 * R.string.app_version_name, so a test of a build with other values gives them here (with @Config(shadows = ...)).
 */
@Implements(Resources.class)
public class BuildValues extends ShadowResources {
    /**
     * Static, so values outlive a test. A test that sets them must call clear() or the next test
     * in the same JVM still sees them.
     */
    private static final Map<Integer, Object> values = new HashMap<>();

    @RealObject private Resources resources;

    public static void set(int id, Object value) {
        values.put(id, value);
    }

    public static void clear() {
        values.clear();
    }

    @Implementation
    protected boolean getBoolean(int id) {
        Object value = values.get(id);
        // Only a Boolean overrides the value; anything else set for the id falls through. @Direct
        // calls the real Resources method rather than this shadow, which would otherwise call
        // itself without end.
        return value instanceof Boolean ? (Boolean) value : reflector(Real.class, resources).getBoolean(id);
    }

    @Implementation
    protected String getString(int id) {
        Object value = values.get(id);
        // Likewise only a String overrides.
        return value instanceof String ? (String) value : reflector(Real.class, resources).getString(id);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        boolean getBoolean(int id);

        @Direct
        String getString(int id);
    }
}
