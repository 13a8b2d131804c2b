/*
 * Adds no behaviour beyond passing its parameter dictionary to WebLoginProvider.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

public class KGPugpigWebLoginProvider extends WebLoginProvider {
    public KGPugpigWebLoginProvider(Dictionary params) {
        super(params);
    }
}
