/*
 * Section header entry in the contents list, identified only by its title: equality and hash code
 * ignore URL, page number and expansion, so two sections with the same title are equal. Sections
 * start expanded unless a constructor says otherwise, and the single-argument form uses page
 * number -1 and no URL.
 */
package com.altero.pugpig.ui.tableofcontents;

import java.net.URL;

public class Section extends ContentsItem {
    private String title;
    private boolean expanded = true;

    public Section(String title) {
        super();
        init(title, null, -1, true);
    }

    public Section(String title, URL url, int pageNumber, boolean expanded) {
        super();
        init(title, url, pageNumber, expanded);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Section) && ((obj == this) || title.equals(((Section)obj).title));
    }

    public boolean expanded() { return expanded; }

    @Override
    public int hashCode() {
        return title.hashCode();
    }

    public void init(String title, URL url, int pageNumber, boolean expanded) {
        // Rejecting a null or empty title here keeps equals and hashCode from ever meeting a null
        // title.
        if (title == null || title.isEmpty()) {
            throw new IllegalArgumentException("Section title cannot be null or empty.");
        }
        this.title = title;
        this.expanded = expanded;
        setUrl(url);
        setPageNumber(pageNumber);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String title() {
        return title;
    }
}
