/*
 * Immutable table-of-contents entry for one article, holding its title, summary, age text, section
 * title and position, and page token, with the URL and page number stored through ContentsItem's
 * package-private setters.
 */
package com.altero.pugpig.ui.tableofcontents;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;

public class Article extends ContentsItem {
    private final String age;
    private final String summary;
    private final String title;
    private final PPUniquePageToken token;
    private final String sectionTitle;
    private final int sectionPosition;

    public Article(
            String title,
            String summary,
            String age,
            int sectionPosition,
            String sectionTitle,
            URL url,
            int pageNumber,
            PPUniquePageToken token
    ) {
        this.title = title;
        this.summary = summary;
        this.age = age;
        this.sectionPosition = sectionPosition;
        this.sectionTitle = sectionTitle;
        this.token = token;

        // url and pageNumber are private in the base class, so they can only be set through its
        // setters, which are visible in this package.
        setUrl(url);
        setPageNumber(pageNumber);
    }

    public String age() {
        return age;
    }

    public int sectionPosition() {
        return sectionPosition;
    }

    public String sectionTitle() {
        return sectionTitle;
    }

    public String summary() {
        return summary;
    }

    public String title() {
        return title;
    }

    public PPUniquePageToken token() {
        return token;
    }
}
