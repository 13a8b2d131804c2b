/*
 * Base table-of-contents entry holding a link URL, page number, optional image URL and two
 * colours; the colours and image URL have public setters, while the URL and page number can be set
 * only from inside this package.
 */
package com.altero.pugpig.ui.tableofcontents;

import java.net.URL;

public class ContentsItem {
    /**
     * Both colours start at 0x00010101, the same value that
     * PPTableOfContentsBanner.colorForConfigurationKey replaces with its default.
     */
    private int color = 0x00010101;
    private int backgroundColor = 0x00010101;
    private URL imageUrl;
    private int pageNumber;
    private URL url;

    public int backgroundColor() {
        return backgroundColor;
    }

    public int color() {
        return color;
    }

    public URL imageUrl() {
        return imageUrl;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setImageUrl(URL imageUrl) {
        this.imageUrl = imageUrl;
    }

    void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    void setUrl(URL url) {
        this.url = url;
    }

    public URL url() {
        return url;
    }
}
