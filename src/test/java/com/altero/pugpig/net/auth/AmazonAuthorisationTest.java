package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonAuthorisationTest {

    @Test
    public void withoutAnAppstoreNothingIsPaid() {
        App.INSTANCE.initForTesting(RuntimeEnvironment.getApplication());
        LinkedHashMap<String, List<String>> subscriptions = new LinkedHashMap<>();
        subscriptions.put("com.example.sub", Arrays.asList("com.example.sub.monthly"));

        AmazonAuthorisation amazon = new AmazonAuthorisation(subscriptions);
        amazon.buy("com.example.issue1");
        amazon.subscribe("com.example.sub.monthly");
        boolean[] updated = new boolean[1];
        amazon.updateProducts(new HashSet<>(Arrays.asList("com.example.sub.monthly")), () -> updated[0] = true);

        assertTrue(updated[0]);
        assertFalse(amazon.isStoreAvailable());
        assertFalse(amazon.hasPurchasedSubscription());
        assertFalse(amazon.hasPurchasedProductIdentifier("com.example.issue1"));
        assertTrue(amazon.entitlements().isEmpty());
        assertNull(amazon.price("com.example.sub.monthly"));
    }
}
