/*
 * Turns text containing Markdown-style [title](url) links into a Spanned, with each title carrying
 * a coloured clickable URLSpan. Each parser instance is single-use: idx is a cursor shared by the
 * accept and expect methods, and output builds up in ssb. parse alternates between literal text up
 * to '[', a bracketed title up to ']', and an optional parenthesised URL that must follow at once;
 * any piece that does not complete is copied as plain text. A click goes either to normal URLSpan
 * handling or to App deep-link handling, depending on linkBehaviour.
 */
package com.altero.pugpigbolt.util;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.altero.pugpigbolt.App;

public class MarkdownLinkParser {

    public enum LinkBehaviour {system, app, app_reset_stack}

    final Context context;
    final App.DeepLinkSource source;
    final String text;
    final int linkColour;

    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    final LinkBehaviour linkBehaviour;

    /**
     * Read position in text. It is never reset, so a second parse call reads nothing and returns
     * the same builder.
     */
    int idx = 0;

    public static Spanned spannedStringFromMarkdownString(Context context, String text, LinkBehaviour linkBehaviour, int linkColour) {
        return spannedStringFromMarkdownString(context, null, text, linkBehaviour, linkColour);
    }

    public static Spanned spannedStringFromMarkdownString(Context context, App.DeepLinkSource source, String text, LinkBehaviour linkBehaviour, int linkColour) {
        MarkdownLinkParser parser = new MarkdownLinkParser(context, source, text, linkBehaviour, linkColour);
        return parser.parse();
    }

    MarkdownLinkParser(Context context, App.DeepLinkSource source, String text, LinkBehaviour linkBehaviour, int linkColour) {
        this.context = context;
        this.source = source;
        this.text = text;
        this.linkBehaviour = linkBehaviour;
        this.linkColour = linkColour;
    }

    private String acceptEscape() {
        // Entered with idx on the backslash. A backslash at the very end is kept as is.
        if (++idx == text.length()) {
            return "\\";
        }

        char c = text.charAt(idx++);
        // An escapable character drops the backslash, so "\[" gives "[". Any other character keeps
        // it, so a backslash before n gives those two characters.
        if ("\\'*_{}[]()-.!".indexOf(c) != -1) {
            return "" + c;
        } else {
            return "\\" + c;
        }
    }
    private String acceptText(char delim, boolean eat) {
        StringBuilder rval = new StringBuilder();

        rval.setLength(0);
        while (idx < text.length()) {
            char c = text.charAt(idx);
            // An escaped delimiter goes through acceptEscape and never ends the run, so "[a\]b]"
            // reads as the title "[a]b]".
            if (c == delim) {
                // With eat set, the delimiter is consumed and included. The caller checks for it
                // to tell a closed bracket from running out of text.
                if (eat) {
                    rval.append(c); idx++;
                }
                break;
            } else if (c == '\\') {
                rval.append(acceptEscape());
            } else {
                rval.append(c); idx++;
            }
        }

        return rval.toString();
    }

    private boolean expect(char c) {
        return (idx < text.length()) &&  (c == text.charAt(idx));
    }

    Spanned parse() {
        while (idx < text.length()) {
            String literal = acceptText('[', false);
            if (!literal.isEmpty()) {
                ssb.append(literal);
            }

            String title = acceptText(']', true);
            // A title cut off by the end of the text lacks its closing ']' and is copied
            // literally. An empty read at the end appends nothing.
            if (!title.startsWith("[") || !title.endsWith("]")) {
                ssb.append(title);
            } else {
                String format = "";
                // The '(' must directly follow ']', so "[a] (b)" stays plain text.
                if (expect('(')) {
                    format = acceptText(')', true);
                }
                if (!format.startsWith("(") || !format.endsWith(")")) {
                    ssb.append(title);
                    ssb.append(format);
                } else {
                    String url = format.substring(1, format.length() - 1);
                    ssb.append(title.substring(1, title.length() - 1), new URLSpan(url) {
                        @Override
                        public void onClick(View widget) {
                            if (linkBehaviour == LinkBehaviour.system) {
                                // URLSpan's default click behaviour handles the URL.
                                super.onClick(widget);
                            } else {
                                onAppLinkClicked(url);
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Keeps the default link styling but replaces its colour with
                            // linkColour.
                            super.updateDrawState(ds);
                            ds.setColor(linkColour);
                        }
                    }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return ssb;
    }

    private void onAppLinkClicked(String url) {
        if (source != null) {
            // app_reset_stack differs from app only in the true flag passed to the deep-link
            // handler.
            App.handleDeepLink(context, Uri.parse(url), source, (linkBehaviour == LinkBehaviour.app_reset_stack));

        } else {
            App.handleDeepLink(context, Uri.parse(url), (linkBehaviour == LinkBehaviour.app_reset_stack));
        }
    }
}
