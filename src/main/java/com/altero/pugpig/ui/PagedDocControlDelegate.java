/*
 * Callbacks a paged document control makes when a link is clicked or a command URL is executed.
 */
package com.altero.pugpig.ui;

import java.net.URL;

public interface PagedDocControlDelegate {
    public boolean documentDidClickLink(PagedDocControl control, URL link);
    public void documentDidExecuteCommand(PagedDocControl control, URL command);
}
