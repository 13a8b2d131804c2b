package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * Implementation of textual search within HTML documents that
 * ignores markup.
 * MarkupSearcher eliminates redundant whitespace from matches.
 */
public class MarkupSearcher {
    private static final int HTML = 0;
    private static final int TAG = 1;
    private static final int VALUE = 2;
    private static final int COMMENT = 3;

    private int state;
    private boolean body;
    private boolean style;
    private boolean script;
    private char quote;
    private int firstSpaceIdx;

    private char[] needleChars;
    private char[] haystackChars;

    private int index;
    private int matchlen;
    private int[] marks;
    private int nmarks;
    private int haystackLength;

    protected Object init() {
        return this;
    }

    private boolean isWhiteSpace(char c) {
        return ((c == ' ') || (c == '\t') || (c == '\r') || (c == '\n'));
    }

    private boolean isWhiteSpaceFrom(int from, int to) {
        int offset = from;

        while (offset < to) {
            if (!isWhiteSpace(haystackChars[offset])) return false;

            offset++;
        }

        return true;
    }

    public Object initWithNeedle(String needle, String haystack) {
        // Initialise lowercase char arrays for comparison
        needle = needle.toLowerCase();
        haystack = haystack.toLowerCase();

        // Consecutive whitespace collapses to a single space
        needleChars = StringUtils.stringWithNormalisedWhitespace(needle).toCharArray();
        if (needleChars.length == 0) needleChars = null;

        haystackChars = haystack.toCharArray();
        haystackLength = haystack.length();

        /**
         * The marks array accumulates pairs of indices in the haystack
         * that bracket the match. However, there are at most as many
         * pairs of such indices as there are characters in the needle
         * (with whitespace normalisation, typically fewer). So we
         * reuse a scratch array of that length.
         */
        marks = new int[needle.length() * 2];

        firstSpaceIdx = -1;

        return this;
    }

    public ArrayList nextMatch() {
        if (needleChars == null) return null;
        if (haystackChars == null) return null;

        while (index < haystackLength) {
            switch (state) {
                case COMMENT:
                    if ((index+2 < haystackLength) &&
                            (haystackChars[index] == '-') &&
                            (haystackChars[index+1] == '-') &&
                            (haystackChars[index+2] == '>')) {
                        state = HTML;
                        index += 2;
                    }
                    break;

                case VALUE:
                    if (haystackChars[index] == quote) {
                        state = TAG;
                    }
                    break;

                case TAG:
                    if (haystackChars[index] == '>') {
                        state = HTML;
                    } else if (haystackChars[index] == '"' ||
                            haystackChars[index] == '\'' ||
                            haystackChars[index] == '`') {
                        state = VALUE;
                        quote = haystackChars[index];
                    }
                    break;

                default: // HTML
                    if (haystackChars[index] == '<') {

                        // Windowed detection because Javascript can contain '<' in the body

                        if ((!script && !style) || ((index+1 < haystackLength) &&
                                haystackChars[index+1] == '/')) {
                            if (nmarks != 0 && nmarks % 2 == 1) {
                                // The last mark is part of a whitespace sequence
                                if (isWhiteSpaceFrom(marks[nmarks - 1], index)) {
                                    // We don't need this mark after all: the sequence
                                    // continues
                                    nmarks--;
                                } else {
                                    // The sequence ended. Close it properly so the
                                    // end tag doesn't get included
                                    marks[nmarks++] = index;
                                }
                            }
                            state = TAG;

                            // Detect comments and body, script and style tags

                            if ((index+4 < haystackLength) &&
                                    haystackChars[index+1] == '!' &&
                                    haystackChars[index+2] == '-' &&
                                    haystackChars[index+3] == '-') {
                                state = COMMENT;
                            } else if ((index+5 < haystackLength) &&
                                    haystackChars[index+1] == 'b' &&
                                    haystackChars[index+2] == 'o' &&
                                    haystackChars[index+3] == 'd' &&
                                    haystackChars[index+4] == 'y') {
                                if (haystackChars[index+5] == '>') {
                                    body = true;
                                } else if (isWhiteSpace(haystackChars[index+5])) {
                                    body = true;
                                }
                            } else if ((index+7 < haystackLength) &&
                                    haystackChars[index+1] == 's' &&
                                    haystackChars[index+2] == 'c' &&
                                    haystackChars[index+3] == 'r' &&
                                    haystackChars[index+4] == 'i' &&
                                    haystackChars[index+5] == 'p' &&
                                    haystackChars[index+6] == 't') {
                                if (haystackChars[index+7] == '>') {
                                    script = true;
                                } else if (isWhiteSpace(haystackChars[index+7])) {
                                    script = true;
                                }
                            } else if ((index+8 < haystackLength) &&
                                    haystackChars[index+1] == '/' &&
                                    haystackChars[index+2] == 's' &&
                                    haystackChars[index+3] == 'c' &&
                                    haystackChars[index+4] == 'r' &&
                                    haystackChars[index+5] == 'i' &&
                                    haystackChars[index+6] == 'p' &&
                                    haystackChars[index+7] == 't') {
                                if (haystackChars[index+8] == '>') {
                                    script = false;
                                } else if (isWhiteSpace(haystackChars[index+8])) {
                                    script = false;
                                }
                            } else if ((index+6 < haystackLength) &&
                                    haystackChars[index+1] == 's' &&
                                    haystackChars[index+2] == 't' &&
                                    haystackChars[index+3] == 'y' &&
                                    haystackChars[index+4] == 'l' &&
                                    haystackChars[index+5] == 'e') {
                                if (haystackChars[index+6] == '>') {
                                    style = true;
                                } else if (isWhiteSpace(haystackChars[index+6])) {
                                    style = true;
                                }
                            } else if ((index+7 < haystackLength) &&
                                    haystackChars[index+1] == '/' &&
                                    haystackChars[index+2] == 's' &&
                                    haystackChars[index+3] == 't' &&
                                    haystackChars[index+4] == 'y' &&
                                    haystackChars[index+5] == 'l' &&
                                    haystackChars[index+6] == 'e') {
                                if (haystackChars[index+7] == '>') {
                                    style = false;
                                } else if (isWhiteSpace(haystackChars[index+7])) {
                                    style = false;
                                }
                            }

                        }
                    } else if (body && !script && !style) {
                        int lastMatchIndex = matchlen - 1;
                        if (nmarks != 0 && nmarks % 2 == 0) {
                            // Start a new mark
                            marks[nmarks++] = index;
                        }
                        if (needleChars[matchlen] == ' ') {
                            if (firstSpaceIdx == -1 &&
                                    index != 0 && // Start of document
                                    matchlen != 0 && // Start of needle
                                    haystackChars[index-1] == needleChars[lastMatchIndex]) {
                                // Whitespace follows directly from one non-whitespace character to another
                                firstSpaceIdx = index;
                            }

                            // Whitespace sequence
                            while (index < haystackLength && isWhiteSpace(haystackChars[index])) {
                                index++;
                            }
                            // While the whitespace character has been consumed, this
                            // counts as matching the space in the needle, so don't
                            // use else here
                            matchlen++;
                            continue;
                        } else {
                            boolean matched = needleChars[matchlen] == haystackChars[index];
                            matchlen++;
                            if (firstSpaceIdx != -1) {
                                if (index == firstSpaceIdx) {
                                    // We didn't have any whitespace:
                                    // this is the case we couldn't determine
                                    // earlier
                                    matched = false;
                                }
                                firstSpaceIdx = -1; // Clear
                            }

                            if (!matched) {
                                matchlen = 0;
                                nmarks = 0;
                            } else {
                                if (nmarks == 0) marks[nmarks++] = index;
                                if (matchlen == needleChars.length) {
                                    // We have a hit
                                    index++;
                                    marks[nmarks++] = index;
                                    ArrayList frames = new ArrayList(nmarks / 2);
                                    for (int i = 0; i < nmarks; i += 2) {
                                        int bounds[] = new int[2];
                                        bounds[0] = marks[i];
                                        bounds[1] = marks[i] + (marks[i+1] - marks[i]);
                                        frames.add(bounds);
                                    }

                                    matchlen = 0;
                                    nmarks = 0;

                                    return frames;
                                }
                            }
                        }
                    }
                    break;
            }

            index++;
        }

        return null;
    }
}
