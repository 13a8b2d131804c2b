/*
 * Lazily created singleton that keeps a list of push providers. Providers are appended one at a
 * time, and hasProviders reports whether the list is non-empty. Its own init ignores the config
 * and simply returns the instance, which sharedInstance casts back to the manager type.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

public class KGPushProviderManager implements KGPushProvider {

    private static KGPushProviderManager sharedInstance=null;

    private ArrayList<KGPushProvider> _delegates;

    /**
     * The list is created on first access, so _delegates is read only through this method.
     */
    private ArrayList<KGPushProvider> delegates(){
        if (_delegates==null)
            _delegates=new ArrayList<KGPushProvider>();
        return _delegates;
    }

    //MARK: App Methods
    public static KGPushProviderManager sharedInstance(){
        if (sharedInstance==null){
            sharedInstance=(KGPushProviderManager)(new KGPushProviderManager()).init(null);
        }
        return sharedInstance;
    }

    public void addPushProvider(KGPushProvider provider){
        delegates().add(provider);
    }

    //MARK: KGPushProvider
    @Override
    public Object init(Dictionary config) {
        return this;
    }

    public boolean hasProviders() {
        return delegates().size()>0? true : false;
    }
}
