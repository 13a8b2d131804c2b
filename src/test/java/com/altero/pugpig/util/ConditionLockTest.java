package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConditionLockTest {

    @Test
    public void awaitReleasesTheLockUntilSignalled() throws Exception {
        final ConditionLock lock = new ConditionLock();
        final ArrayList<String> queue = new ArrayList<String>();
        final String[] taken = new String[1];
        Thread consumer = new Thread(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    // The check is repeated after every wakeup, because waking alone does not
                    // prove the queue has an item.
                    while (queue.isEmpty())
                        lock.await();
                    taken[0] = queue.remove(0);
                } finally {
                    lock.unlock();
                }
            }
        });
        consumer.start();

        // the producer gets the lock although the consumer is waiting in it
        Thread.sleep(100);
        assertTrue(lock.tryLock(1, TimeUnit.SECONDS));
        queue.add("url");
        lock.signal();
        lock.unlock();

        // The bounded join stops a lost signal from hanging the test; isAlive then reports the
        // failure.
        consumer.join(2000);
        assertFalse(consumer.isAlive());
        assertEquals("url", taken[0]);
    }
}
