package com.altero.pugpig.jsbridge;

import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.net.URL;

/** Where the pugpig:// commands of a page's JavaScript go that the reader and the app's routes do not handle: each is
 * logged and posted (PPJavascriptBridgeCommandNotification, object the control, userInfo "url") for the app's own code. */
public class JavascriptBridge {

    public static final String CommandNotification = "PPJavascriptBridgeCommandNotification";

    private static JavascriptBridge sharedBridge;

    public static synchronized JavascriptBridge sharedBridge() {
        if (sharedBridge == null)
            sharedBridge = new JavascriptBridge();
        return sharedBridge;
    }

    public void didExecuteCommand(PagedDocControl control, URL command) {
        PPLog.Log("JavascriptBridge: command %s from page %d", command, control == null ? -1 : control.pageNumber());
        NotificationCenter.postNotification(CommandNotification, control, Dictionary.withObject(command, "url"));
    }
}
