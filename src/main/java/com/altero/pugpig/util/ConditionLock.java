package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition, after NSCondition: lock it, await() until signalled (releasing the lock while waiting),
 * signal() or signalAll() the waiting threads while holding it.
 */
public class ConditionLock extends ReentrantLock {
    private final Condition condition = newCondition();

    /** Waits until signalled; an interrupt does not end the wait. */
    public void await() {
        condition.awaitUninterruptibly();
    }

    public void signal() {
        condition.signal();
    }

    public void signalAll() {
        condition.signalAll();
    }
}
