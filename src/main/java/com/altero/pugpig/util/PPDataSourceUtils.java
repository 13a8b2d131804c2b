/*
 * Static helpers that read per-page metadata from a DocumentDataSource to decide whether a page
 * may be scrapbooked, shared, shown, treated as free or animated to. Most checks go ahead only
 * when the source is a DocumentExtendedDataSource. They fetch a named property list for the page,
 * take its first string and parse it with PPStringUtils into a Dictionary whose keys are then
 * tested. The sharing and scrapbook checks also require implementsEntryForPageNumber before they
 * read sharing properties. dataSourceHasSubsAttributes keeps a one-entry static cache keyed by
 * data-source identity, shared by every caller.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class PPDataSourceUtils {

    /**
     * Last source scanned by dataSourceHasSubsAttributes, compared by reference; null until the
     * first scan.
     */
    private static DocumentDataSource hasSubsAttrCachedDataSource = null;
    /**
     * Answer of that scan; it is meaningful only for hasSubsAttrCachedDataSource.
     */
    private static boolean hasSubsAttrCachedResult = false;

    /**
     * Permissive by default: returns false only when the first sharing-mode value parses to a
     * dictionary whose scrapbook entry equals "no" ignoring case, e.g. "NO" gives false. A
     * non-extended source, an out-of-range page, missing or empty properties, a null parse or a
     * missing scrapbook key all give true.
     */
    static public boolean canScrapbookPageNumber(DocumentDataSource documentDataSource, int pageNumber) {
        boolean result = false;

        if (documentDataSource instanceof DocumentExtendedDataSource && pageNumber > -1 && pageNumber < documentDataSource.numberOfPages()) {
            DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)documentDataSource;

            ArrayList properties = null;
            // Properties are fetched only when entry lookup is supported; otherwise they stay null
            // and the page falls through to true.
            if (implementsEntryForPageNumber(documentDataSource))
                properties = documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");

            if (properties != null && properties.size() > 0) {
                String sharing_mode = (String)properties.get(0);
                if (sharing_mode != null && sharing_mode.length() > 0) {
                    Dictionary dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(sharing_mode);
                    if (dictionary != null) {
                        String scrapbook = (String)dictionary.objectForKey("scrapbook");
                        if (scrapbook != null && scrapbook.equalsIgnoreCase("no")) {
                            result = false;
                        }
                        else {
                            result = true;
                        }
                    }
                    else {
                        result = true;
                    }
                }
                else {
                    result = true;
                }
            }
            else {
                result = true;
            }
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Untyped query: true if URL, screenshot or image sharing is possible for the page.
     */
    static public boolean canShareForPageNumber(DocumentDataSource documentDataSource, int pageNumber) {
        return canShareForPageNumber(documentDataSource, pageNumber, null);
    }

    /**
     * Returns false for a non-extended source, an out-of-range page or an empty property list. For
     * shareType "url" the result is the URL flag and for "screenshot" the screenshot flag. For
     * null it ORs URL, screenshot and image. Any other string also reaches the OR, but then only
     * screenshot can be true, because externalURL needs null or "url" and the image scan runs only
     * for null.
     */
    static private boolean canShareForPageNumber(DocumentDataSource documentDataSource, int pageNumber, String shareType) {
        boolean result = false;

        if (documentDataSource instanceof DocumentExtendedDataSource && pageNumber > -1 && pageNumber < documentDataSource.numberOfPages()) {
            DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)documentDataSource;

            ArrayList properties = null;
            if (implementsEntryForPageNumber(documentDataSource))
                properties = documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
            // With no sharing property the list defaults to the single string "url", so the
            // parsing below still runs instead of the page dropping straight to false.
            if (properties == null)
                properties = new ArrayList(Collections.singletonList("url"));

            // The page must also have an external URL, and below the parsed dictionary must
            // contain a url key, before URL sharing counts.
            boolean externalURL = (shareType == null ||
                                   "url".equals(shareType)) &&
                                  documentExtendedDataSource.externalURLForPageNumber(pageNumber) != null;
            // An empty property list leaves result false.
            if (properties.size() > 0) {
                String sharing_mode = (String)properties.get(0);
                if (sharing_mode != null && sharing_mode.length() > 0) {
                    Dictionary dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(sharing_mode);

                    // Prepare info
                    externalURL &= dictionary.objectForKey("url") != null;

                    // Only the presence of the screenshot key matters, not its value.
                    boolean screenshot = dictionary.objectForKey("screenshot") != null;
                    boolean image = false;
                    // Image sharing is looked for only in the untyped query, as any key starting
                    // with "image(" matched case-sensitively.
                    if (shareType == null) {
                        for (Iterator iterator = dictionary.allKeys().iterator(); iterator.hasNext(); ) {
                            String key = (String)iterator.next();
                            if (key.startsWith("image(")) {
                                image = true;
                                break;
                            }
                        }
                    }

                    // Finalize result
                    if ("url".equals(shareType))
                        result = externalURL;
                    else
                    if ("screenshot".equals(shareType))
                        result = screenshot;
                    else
                        result = externalURL || screenshot || image;
                }
            }
        }

        return result;
    }

    /**
     * Scans pages in order and stops at the first page whose attributes property parses with a
     * private or marketing key. The answer is cached per source reference, so asking again about
     * the same source returns the first answer without rescanning until a different source is
     * queried.
     */
    static public boolean dataSourceHasSubsAttributes(DocumentDataSource documentDataSource) {
        boolean result = false;

        // Reference equality: a null argument before any scan matches the initial null and returns
        // the initial false.
        if (documentDataSource == PPDataSourceUtils.hasSubsAttrCachedDataSource) {
            result = PPDataSourceUtils.hasSubsAttrCachedResult;
        }
        else {
            // The key is stored before scanning, so non-extended sources cache false.
            PPDataSourceUtils.hasSubsAttrCachedDataSource = documentDataSource;

            if (documentDataSource instanceof DocumentExtendedDataSource) {
                DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)documentDataSource;
                for (int pageNumber = 0; pageNumber < documentExtendedDataSource.numberOfPages(); pageNumber++) {
                    ArrayList properties = documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/attributes");
                    if (properties != null && properties.size() > 0) {
                        String attributes_property = (String)properties.get(0);
                        Dictionary attributes_dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(attributes_property);
                        if (attributes_dictionary != null) {
                            Object private_property = attributes_dictionary.objectForKey("private");
                            Object marketing_property = attributes_dictionary.objectForKey("marketing");
                            if (private_property != null || marketing_property != null) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }

            PPDataSourceUtils.hasSubsAttrCachedResult = result;
        }

        return result;
    }

    /**
     * Delegates to KGFilteredDataSource.
     */
    static public AtomEntry entryForPageNumber(DocumentDataSource documentDataSource, int pageNumber) {
        return KGFilteredDataSource.entryForPageNumber(documentDataSource, pageNumber);
    }

    /**
     * True as soon as any page has an external URL or any non-null sharing-mode list, even an
     * empty one. Unlike canShareForPageNumber it neither parses the property nor checks
     * implementsEntryForPageNumber.
     */
    static public boolean hasShareableContent(DocumentDataSource documentDataSource) {
        boolean result = false;

        if (documentDataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)documentDataSource;
            for (int pageNumber = 0; pageNumber < documentExtendedDataSource.numberOfPages(); pageNumber++)
                if (documentExtendedDataSource.externalURLForPageNumber(pageNumber) != null) {
                    result = true;
                    break;
                }
                else
                if (documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode") != null) {
                    result = true;
                    break;
                }
        }

        return result;
    }

    /**
     * Used above to gate reads of the sharing-mode property.
     */
    static public boolean implementsEntryForPageNumber(DocumentDataSource documentDataSource) {
        return KGFilteredDataSource.implementsEntryForPageNumber(documentDataSource);
    }

    /**
     * True only for a non-null HTMLManifestDataSource with exactly one page; the page count is
     * read before the type test.
     */
    static public boolean isCustomDataSource(DocumentDataSource documentDataSource) {
        boolean result = false;

        if (documentDataSource != null && documentDataSource.numberOfPages() == 1)
            result = documentDataSource instanceof HTMLManifestDataSource;

        return result;
    }

    /**
     * Pages default to free. Only an extended source with an in-range page whose access list
     * contains the exact element "protected" or "metered" makes it not free.
     */
    static public boolean isPageFree(DocumentDataSource documentDataSource, int pageNumber) {
        boolean result = true;
        if (documentDataSource instanceof DocumentExtendedDataSource && pageNumber > -1 && pageNumber < documentDataSource.numberOfPages()) {
            DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)documentDataSource;
            ArrayList properties = documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/access");
            if (properties != null) {
                if (properties.contains("protected") || properties.contains("metered"))
                    result = false;
            }
        }
        return result;
    }

    /**
     * Takes an extended source directly and does no range check of its own. Gives the first value,
     * or defaultValue when the list is null or empty.
     */
    static public String propertyForPageNumber(DocumentExtendedDataSource documentExtendedDataSource, int pageNumber, String property, String defaultValue) {
        String result = defaultValue;

        ArrayList properties = documentExtendedDataSource.propertiesForPageNumber(pageNumber, property);
        if (properties != null && !properties.isEmpty())
            result = (String)properties.get(0);

        return result;
    }


    /**
     * Gives the text inside the first key, in allKeys order, that starts with "image(" in any
     * case. For example "image(thumb)" (length 12) gives substring(6, 11) = "thumb". Returns null
     * for an unusable source or page, for missing entry lookup or sharing properties, or when no
     * such key exists.
     */
    static public String shareImageRelationForPageNumber(DocumentDataSource documentDataSource, int pageNumber) {
        String result = null;

        if (documentDataSource instanceof DocumentExtendedDataSource && pageNumber > -1 && pageNumber < documentDataSource.numberOfPages()) {
            DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)documentDataSource;
            if (implementsEntryForPageNumber(documentDataSource)) {
                ArrayList properties = documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
                if (properties != null && properties.size() > 0) {
                    String sharing_mode = (String)properties.get(0);
                    if (sharing_mode != null && sharing_mode.length() > 0) {
                        Dictionary sharing_dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(sharing_mode);
                        if (sharing_dictionary != null) {
                            for (Iterator iterator = sharing_dictionary.allKeys().iterator(); iterator.hasNext(); ) {
                                String key = (String)iterator.next();
                                if (key.toLowerCase().startsWith("image(")) {
                                    result = key.substring(6, key.length() - 1);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Screenshot-only form of canShareForPageNumber.
     */
    static public boolean shareScreenshotForPageNumber(DocumentDataSource documentDataSource, int pageNumber) {
        return canShareForPageNumber(documentDataSource, pageNumber, "screenshot");
    }

    /**
     * URL-only form of canShareForPageNumber.
     */
    static public boolean shareURLForPageNumber(DocumentDataSource documentDataSource, int pageNumber) {
        return canShareForPageNumber(documentDataSource, pageNumber, "url");
    }

    /**
     * Runs three checks in order and stops at the first hit: display, orientation, attributes.
     * There is no range check on pageNumber. For attributes, a private key takes precedence and
     * hides the page only when hidePrivate is true and hideMarketing is false, e.g.
     * hidePrivate=true with hideMarketing=true shows it. The marketing key is tested only when
     * private is absent.
     */
    static public boolean shouldHidePageNumber(DocumentDataSource documentDataSource, int pageNumber, String orientation, boolean hidePrivate, boolean hideMarketing) {
        boolean result = false;

        if (documentDataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)documentDataSource;
            String orientation_property = null;

            ArrayList display_properties = documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/display");
            if (display_properties != null) {
                for (String property : (ArrayList<String>)display_properties) {
                    // "hidden" must match exactly; shuffle entries match by prefix.
                    if (property.equals("hidden") || property.startsWith("shuffle:") || property.startsWith("shuffleinto:")) {
                        result = true;
                        break;
                    }
                }
            }

            // A null orientation skips this check, and a page without an orientation property
            // shows in any orientation.
            if (!result && orientation != null) {
                ArrayList properties = documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/orientation");
                if (properties != null && properties.size() > 0)
                    orientation_property = (String)properties.get(0);
                if (orientation_property != null && !orientation_property.equals(orientation)) {
                    result = true;
                }
            }
            if (!result) {
                ArrayList properties = documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/attributes");
                if (properties != null && properties.size() > 0) {
                    String attributes_property = (String)properties.get(0);
                    Dictionary attributes_dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(attributes_property);
                    if (attributes_dictionary != null) {
                        Object private_property = attributes_dictionary.objectForKey("private");
                        // The private value itself is ignored; only its presence counts.
                        if (private_property != null)
                            result = hidePrivate && !hideMarketing;
                        else {
                            Object marketing_property = attributes_dictionary.objectForKey("marketing");
                            if (marketing_property != null)
                                result = hideMarketing;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Calls shouldHidePageNumber without an orientation and with hidePrivate false, so private
     * pages are never hidden here by attributes. Pages still shown are then hidden when their
     * toc_style dictionary has a hidden key.
     */
    static public boolean shouldHidePageNumberInToC(DocumentDataSource documentDataSource, int pageNumber, boolean hideMarketing) {
        boolean result = shouldHidePageNumber(documentDataSource, pageNumber, null, false, hideMarketing);

        if (!result) {
            if (documentDataSource instanceof DocumentExtendedDataSource) {
                DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)documentDataSource;
                ArrayList toc_properties = documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");
                if (toc_properties != null && toc_properties.size() > 0) {
                    String toc_property = (String)toc_properties.get(0);
                    Dictionary toc_dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(toc_property);
                    if (toc_dictionary != null) {
                        Object hidden_property = toc_dictionary.objectForKey("hidden");
                        if (hidden_property != null)
                            result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * True only for an in-range page of an extended source whose attributes dictionary has a
     * donotanimate key, whatever its value.
     */
    static public boolean shouldNotAnimateToPageNumber(DocumentDataSource documentDataSource, int pageNumber) {
        boolean result = false;

        if (documentDataSource instanceof DocumentExtendedDataSource && pageNumber >= 0 && pageNumber < documentDataSource.numberOfPages()) {
            DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource)documentDataSource;
            ArrayList properties = documentExtendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/attributes");
            if (properties != null && properties.size() > 0) {
                String attributes_property = (String)properties.get(0);
                Dictionary attributes_dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(attributes_property);
                if (attributes_dictionary != null)
                    result = attributes_dictionary.objectForKey("donotanimate") != null;
            }
        }

        return result;
    }
}
