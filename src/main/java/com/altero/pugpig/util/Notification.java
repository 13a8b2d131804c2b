/*
 * Holds one posted notification: its name, the object that sent it, and an optional Dictionary of
 * extra data. The fields are set only in the constructor, and NotificationCenter builds one per
 * post to hand to each matching observer.
 */
package com.altero.pugpig.util;

public class Notification {
    private String name;
    private Object object;
    private Dictionary userInfo;

    public Notification(String name, Object object, Dictionary userInfo) {
        this.name = name;
        this.object = object;
        this.userInfo = userInfo;
    }

    public String name() {
        return name;
    }

    public Object object() {
        return object;
    }

    public Dictionary userInfo() {
        return userInfo;
    }
}
