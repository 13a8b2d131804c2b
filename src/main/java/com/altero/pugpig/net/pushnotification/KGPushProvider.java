/*
 * Common contract for push providers, initialized from a configuration dictionary.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

public interface KGPushProvider {
    Object init(Dictionary config);
}
