/*
 * Callbacks the application object receives as it launches and moves between foreground and
 * background.
 */
package com.altero.pugpig.app;

public interface ApplicationDelegate {

	public void didFinishLaunching();

	public void willResignActive();

	public void didEnterBackground();

	public void willEnterForeground();

	public void didBecomeActive();

}
