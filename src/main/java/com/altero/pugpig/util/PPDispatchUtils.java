/*
 * Static pass-throughs to Dispatch for cancelling and scheduling calls named by selector string.
 * performNewSelectorAfterDelay first cancels the matching pending request, so repeated calls
 * replace rather than stack.
 */
package com.altero.pugpig.util;

public class PPDispatchUtils {

    static public void cancelPreviousPerformRequest(Object target) {
        Dispatch.cancelPreviousPerformRequest(target);
    }

    static public void cancelPreviousPerformRequestsWithSelector(Object target, String selectorName, Object argument) {
        Dispatch.cancelPreviousPerformRequestsWithSelector(target, selectorName, argument);
    }

    static public void performNewSelectorAfterDelay(Object target, String selectorName, Object argument, double seconds) {
        Dispatch.cancelPreviousPerformRequestsWithSelector(target, selectorName, argument);
        Dispatch.performSelectorAfterDelay(target, selectorName, argument, seconds);
    }

    static public void performSelectorOnMainThread(final Object target, final String selector, final Object argument) {
        Dispatch.performSelectorOnMainThread(target, selector, argument);
    }
}
