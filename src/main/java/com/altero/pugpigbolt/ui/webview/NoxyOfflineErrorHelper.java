/*
 * Renders the bundled offline error page once, at construction, filling its Mustache template with
 * localised title, description and retry strings, and pairs it with a fixed HTTP 502 header block.
 * Callers read both through the getters.
 */
package com.altero.pugpigbolt.ui.webview;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class NoxyOfflineErrorHelper {

        private String htmlHeader;
        private String htmlBody;

        public NoxyOfflineErrorHelper() {
            InputStreamReader streamReader;
            try {
                streamReader = new InputStreamReader(App.getContext().getAssets().open("html/errorPage.html"));
            }
            catch (IOException e) {
                App.getLog().d("NoxyOfflineErrorHelper: " + e.getLocalizedMessage());
                // Returning here leaves both header and body null, so getHeader and getBody return
                // null whenever the asset cannot be opened.
                return;
            }

            Map<String, Object> fields = new HashMap<>();
            fields.put("error_title",      StringUtils.getLocalisableString(R.string.noxy_loading_error_title));
            fields.put("error_description", StringUtils.getLocalisableString(R.string.not_online_message));
            fields.put("error_retry",      StringUtils.getLocalisableString(R.string.noxy_loading_error_retry));

            // The template's tags are filled from the three keys in the fields map.
            Template tmpl = Mustache.compiler().compile(streamReader);
            this.htmlBody = tmpl.execute(fields);
            this.htmlHeader = "HTTP/1.1 502 \nConnection: close\nContent-Type: text/html; charset=utf-8\n";
        }

        public String getHeader() {
            return this.htmlHeader;
        }

        public String getBody() {
            return this.htmlBody;
        }
    }
