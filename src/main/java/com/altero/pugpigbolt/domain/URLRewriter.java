/*
 * Rewrites URLs between a source base and a noxy base in either direction, then normalises the
 * path with java.net.URI. Relative forms are joined to the destination base plus the feed's
 * directory path.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import java.net.URI;

public class URLRewriter
{
    final private String sourceBaseURL;
    final private String noxyBaseURL;
    final private String feedPath;

    public URLRewriter(final String source, final String noxy, final String path) {
        this.sourceBaseURL = source;
        this.noxyBaseURL = noxy;

        // Trims to the directory, keeping the last slash, when it is not first and at least two
        // characters follow. "/feeds/main.xml" becomes "/feeds/", but "/feeds/a" stays unchanged.
        String _feedPath = path;
        if(!TextUtils.isEmpty(_feedPath)) {
            int lastIndexOf = _feedPath.lastIndexOf('/');
            if (lastIndexOf > 0 && lastIndexOf < _feedPath.length()-2) {
                _feedPath = _feedPath.substring(0,lastIndexOf+1);
            }
        }
        this.feedPath = _feedPath;
    }

    private String deriveURL(String sourceBaseURL, String destinationBaseURL, final String url) {
        String result = url;

        if (!TextUtils.isEmpty(url)) {
            String tmp = url;

            // Branch order matters: a leading "/" is host-relative, a leading "." is
            // path-relative, and the source prefix, matched case-insensitively, is swapped for the
            // destination. A value with no colon is treated as relative. Absolute URLs on other
            // hosts pass through unchanged.
            if (tmp.startsWith("/")) {
                // Base absolute
                result = destinationBaseURL + tmp;
            }
            else if (tmp.startsWith(".")) {
                // Relative path
                result = destinationBaseURL + this.feedPath + tmp;
            }
            else if (tmp.toLowerCase().startsWith(sourceBaseURL.toLowerCase())) {
                // Source host string found
                result = destinationBaseURL + tmp.substring(sourceBaseURL.length());
            }
            else if (tmp.indexOf(':') == -1) {
                // No scheme provided. Probably a relative address to the destination
                result = destinationBaseURL + this.feedPath + tmp;
            }
        }

        return result;
    }

    private String makeCanonicalURL(final String url) {
        String ret = url;

        if (!TextUtils.isEmpty(ret)) {
            try {
                // normalize folds "./" and "a/../" segments; an input that is not a valid URI is
                // returned as given.
                final URI uri = URI.create(ret);
                if (uri != null) {
                    ret = uri.normalize().toString();
                }
            }
            catch(IllegalArgumentException e) {
                //ok to ignore
            }
        }
        return ret;
    }

    public String noxyURL(String url) {
        return makeCanonicalURL(deriveURL(this.sourceBaseURL, this.noxyBaseURL, url));
    }

    public String sourceURL(String url) {
        return makeCanonicalURL(deriveURL(this.noxyBaseURL, this.sourceBaseURL, url));
    }
}
