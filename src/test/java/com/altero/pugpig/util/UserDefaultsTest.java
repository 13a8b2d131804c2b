/*
 * Checks that UserDefaults stores scalars, strings, string lists and Dictionary values in the
 * shared preferences file named in setUp, and reads them back through fresh instances. Each test
 * writes through one instance, calls synchronize, then reads through a new instance, so a value
 * passes only if it reached the preferences file rather than an instance's own state. The last
 * test checks that DeviceIdentity returns the same identity on repeated calls.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDefaultsTest {

    @Before
    public void setUp() {
        // UserDefaults.settings is static, so pointing it at this preferences file makes every
        // instance in the test read and write the same store.
        UserDefaults.settings = RuntimeEnvironment.getApplication().getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
    }

    @Test
    public void scalarValuesRoundTrip() {
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(true, "bool");
        defaults.setInt(3, "int");
        // 1L << 40 is 1099511627776, beyond the int range, so a value cut down to an int on the
        // way through would fail this check.
        defaults.setLong(1L << 40, "long");
        defaults.setFloat(1.5f, "float");
        defaults.setObject("P1M", "string");
        defaults.synchronize();

        UserDefaults read = new UserDefaults();
        assertTrue(read.boolForKey("bool"));
        assertFalse(read.boolForKeyWithDefault("missing", false));
        assertTrue(read.boolForKeyWithDefault("missing", true));
        assertEquals(3, read.intForKey("int"));
        assertEquals(1L << 40, read.longForKey("long"));
        // A delta of 0 holds because 1.5 is exactly representable as a float.
        assertEquals(1.5f, read.floatForKey("float"), 0);
        assertEquals("P1M", read.stringForKey("string"));
        // A key that was never set reads as 0 rather than failing.
        assertEquals(0, read.integerForKey("missing"));

        read.remove("string");
        read.synchronize();
        assertNull(new UserDefaults().stringForKey("string"));
        assertFalse(new UserDefaults().keyExists("string"));
    }

    @Test
    public void changesAreWrittenBySynchronize() {
        UserDefaults defaults = new UserDefaults();
        defaults.setInt(5, "count");
        // Until synchronize runs, the set value is not visible to a separate instance.
        assertFalse(new UserDefaults().keyExists("count"));
        defaults.synchronize();
        assertEquals(5, new UserDefaults().intForKey("count"));
        // The value lands in the static SharedPreferences itself, under the same key.
        assertTrue(UserDefaults.settings.contains("count"));
    }

    @Test
    public void stringListsKeepTheirOrder() {
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(new ArrayList<String>(Arrays.asList("news", "sport", "arts")), "feeds");
        defaults.synchronize();
        assertEquals(Arrays.asList("news", "sport", "arts"), new UserDefaults().stringsForKey("feeds"));
        assertNull(new UserDefaults().stringsForKey("missing"));
    }

    @Test
    public void dictionariesComeBackWithStringListValues() {
        Dictionary userInfo = new Dictionary();
        userInfo.setObject(new ArrayList<String>(Arrays.asList("a", "b")), "http://schema.pugpig.com/attribute/tier");
        userInfo.setObject("1700000000000", "edition-1");
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(userInfo, "KGPPUserInfo");
        defaults.synchronize();

        Dictionary read = new UserDefaults().dictionaryForKey("KGPPUserInfo");
        assertEquals(2, read.count());
        assertEquals(Arrays.asList("a", "b"), read.objectForKey("http://schema.pugpig.com/attribute/tier"));
        // A plain string stored in a Dictionary comes back as a one-element list, the same shape
        // as the list-valued key.
        assertEquals(Arrays.asList("1700000000000"), read.objectForKey("edition-1"));
        assertNull(new UserDefaults().dictionaryForKey("missing"));
    }

    @Test
    public void deviceIdentityIsMadeOnceAndKept() {
        String identity = DeviceIdentity.deviceIdentity();
        // The identity's length is 36 characters.
        assertEquals(36, identity.length());
        assertEquals(identity, DeviceIdentity.deviceIdentity());
    }
}
