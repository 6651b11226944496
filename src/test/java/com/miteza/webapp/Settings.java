/*
 * A Resources shadow that answers getInteger and getString from a static map when a test has put a
 * value for that id. Otherwise it calls through to the real Resources by way of the reflector's
 * @Direct methods. The map is static, so a change outlives its test unless reset is called.
 */
package com.miteza.webapp;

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

/** Lets a test change a setting (res/values) for one test: @Config(shadows = Settings.class). */
@Implements(Resources.class)
public class Settings extends ShadowResources {

    /**
     * Keyed by resource id with boxed values. A test must put an Integer for an integer id and a
     * String for a string id, or the cast in the getter throws ClassCastException.
     */
    private static final Map<Integer, Object> changed = new HashMap<>();

    @RealObject
    private Resources realResources;

    public static void set(int id, Object value) {
        changed.put(id, value);
    }

    // Robolectric resets only its own shadows: each test class that sets a value calls this @After
    public static void reset() {
        changed.clear();
    }

    @Implementation
    protected int getInteger(int id) {
        // @Direct reaches the real implementation and skips this shadow; a plain call on
        // realResources would land back in this method.
        return changed.containsKey(id) ? (Integer) changed.get(id)
                : reflector(Original.class, realResources).getInteger(id);
    }

    @Implementation
    protected String getString(int id) {
        return changed.containsKey(id) ? (String) changed.get(id)
                : reflector(Original.class, realResources).getString(id);
    }

    @ForType(Resources.class)
    interface Original {
        @Direct
        int getInteger(int id);

        @Direct
        String getString(int id);
    }
}
