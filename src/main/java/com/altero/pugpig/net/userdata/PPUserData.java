/*
 * Asynchronous contract for loading and saving a user data dictionary through callbacks.
 */
package com.altero.pugpig.net.userdata;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

public interface PPUserData {
    void loadUserData(RunnableWith<Dictionary> callback);
    void saveUserData(Dictionary userData, RunnableWith<Exception> callback);
}
