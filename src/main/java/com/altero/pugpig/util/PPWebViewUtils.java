/*
 * Builds HTML and JavaScript for web content and injects it. One method places an inline script
 * right after the first opening body tag. Another assembles a script that adds and removes body
 * classes, adds a top margin for the toolbar, and defines ppCustomData to return the merged data
 * as JSON. A third renames an existing viewport meta tag. The two inserting methods edit the given
 * StringBuilder in place.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPWebViewUtils {

    /**
     * Matches an opening body tag with any attributes, in any letter case.
     */
    private static final Pattern bodyInsertPattern = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * The match ends with the closing quote after "viewport"; supportZoomable relies on that quote
     * being its last character.
     */
    private static final Pattern viewportPattern = Pattern.compile("<meta[^>]*name=[\"']viewport[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * Quotes and comma-joins the names in set iteration order, so {a, b} gives "'a', 'b'", ready
     * as classList arguments.
     */
    private static String CSSClassStringFromSet(Set<String> classNames) {
        StringBuilder result = new StringBuilder();

        for (String className : classNames) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append("'")
                  .append(className)
                  .append("'");
        }
        return result.toString();
    }

    public static void insertOnLoadScriptIntoHTML(StringBuilder html, String script) {
        if (script != null && script.length() > 0) {
            Matcher bodyInsertMatch = bodyInsertPattern.matcher(html);

            if (bodyInsertMatch.find()) {
                // Inserted right after the tag's closing bracket, so the script is the body's
                // first content. HTML with no body tag, or a null or empty script, is left as it
                // is.
                html.insert(bodyInsertMatch.end(),
                            StringUtils.machineFormat("<script>%s</script>", script));
            }
        }
    }

    public static String scriptWithDataDictionary(Dictionary jsData,
                                                  HashSet<String> htmlClassesAdd,
                                                  HashSet<String> htmlClassesRemove,
                                                  Dictionary customData) {
        PPConfig config = PPConfig.sharedConfig();
        StringBuilder jsBuilder = new StringBuilder();

        if (htmlClassesAdd.size() > 0) {
            String classesAddString = CSSClassStringFromSet(htmlClassesAdd);
            jsBuilder.append(StringUtils.machineFormat("document.body.classList.add(%s);",
                                                       classesAddString));
        }

        if (htmlClassesRemove.size() > 0) {
            String classesRemoveString = CSSClassStringFromSet(htmlClassesRemove);
            jsBuilder.append(StringUtils.machineFormat("document.body.classList.remove(%s);",
                                                       classesRemoveString));
        }

        // The margin is added only when enabled and the toolbar is Always or AutoTop; its height
        // is the toolbar_height dimension in pixels.
        if (config.enableToolbarMargin() && (config.toolbarVisibility() == PPToolbarVisibility.Always ||
            config.toolbarVisibility() == PPToolbarVisibility.AutoTop)) {
            int margin = PPTheme.dimenResourceValueInPixels(R.dimen.toolbar_height);
            jsBuilder.append(StringUtils.machineFormat("document.body.style.marginTop = '%dpx';", margin));
        }
        // Adds customData's entries into the caller's jsData, changing that object.
        jsData.addEntriesFromDictionary(customData);

        // Without data, ppCustomData is not defined at all.
        if (jsData.count() > 0) {
            String jsonData = PPStringUtils.JSONStringFromDictionary(jsData);
            jsBuilder.append("function ppCustomData() { return ")
                    .append(jsonData)
                    .append("; }");
        }
        return jsBuilder.toString();
    }

    public static void supportZoomable(StringBuilder html) {
        Matcher viewportMatch = viewportPattern.matcher(html);

        if (viewportMatch.find()) {
            // Inserting before the closing quote turns name="viewport" into
            // name="viewport-DISABLED", so the tag is no longer read as a viewport declaration.
            // Only the first such tag is changed.
            html.insert(viewportMatch.end() - 1, "-DISABLED");
        }
    }
}
