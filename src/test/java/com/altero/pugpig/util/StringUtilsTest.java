package com.altero.pugpig.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void numbersAreReadFromTheStartOfTheString() {
        // Leading whitespace is skipped and parsing stops at the first non-digit; no digits at
        // all, or null, give 0.
        assertEquals(42, StringUtils.stringIntegerValue(" 42px"));
        assertEquals(-3, StringUtils.stringIntegerValue("-3"));
        assertEquals(0, StringUtils.stringIntegerValue("px"));
        assertEquals(0, StringUtils.stringIntegerValue(null));
        assertEquals(2.5f, StringUtils.stringFloatValue("2.5em"), 0);
        assertEquals(12L, StringUtils.longFromString("12", 0));
        // longFromString needs the whole string to be a number; otherwise, as with "12a", it
        // returns the default.
        assertEquals(9L, StringUtils.longFromString("12a", 9));
        assertEquals(1.5, StringUtils.doubleFromString("1.5", 0), 0);
        assertEquals(0, StringUtils.doubleFromString(null, 0), 0);
    }

    @Test
    public void componentsKeepEmptyPieces() {
        // Empty pieces between and after separators are kept, so "a\0\0b\0" gives four items; the
        // space after ";" is not trimmed.
        assertEquals(Arrays.asList("a", "", "b", ""), StringUtils.componentsSeparatedByString("a\0\0b\0", "\0"));
        assertEquals(Arrays.asList("text/html", " charset=utf-8"), StringUtils.componentsSeparatedByString("text/html; charset=utf-8", ";"));
        assertEquals("a/b/c", StringUtils.componentsJoinedByString(Arrays.asList("a", "b", "c"), "/"));
    }

    @Test
    public void pathsAreEditedLikeNSString() {
        assertEquals("/a/b/c", StringUtils.stringByAppendingPathComponent("/a/b/", "c"));
        // A trailing slash is ignored, and deleting the only component of "/a" leaves the root.
        assertEquals("/a/b", StringUtils.stringByDeletingLastPathComponent("/a/b/c/"));
        assertEquals("/", StringUtils.stringByDeletingLastPathComponent("/a"));
        assertEquals("c.plist", StringUtils.stringLastPathComponent("/a/b/c.plist"));
        assertEquals("plist", StringUtils.stringPathExtension("/a/b/c.plist"));
        // Only a dot in the last component counts, so a dot in a directory name gives no
        // extension.
        assertEquals("", StringUtils.stringPathExtension("/a/b.d/c"));
        assertEquals("/a/c.plist", StringUtils.stringByAppendingPathExtension("/a/c", "plist"));
    }

    @Test
    public void prefixAndSuffixCutToTheLength() {
        assertEquals("abc", StringUtils.prefix("abcdef", 3));
        assertEquals("def", StringUtils.suffix("abcdef", 3));
        // A length longer than the string returns the whole string.
        assertEquals("ab", StringUtils.prefix("ab", 3));
    }

    @Test
    public void percentEscapesLeaveURLCharacters() {
        // Spaces, non-ASCII characters and braces are escaped; / ? = & are left as they are.
        assertEquals("/a%20b/%C3%A9?x=1&y=%7B%7D", StringUtils.stringByAddingPercentEscapes("/a b/\u00e9?x=1&y={}", "UTF-8"));
    }

    @Test
    public void digestsAndFloatDataRoundTrip() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.MD5DigestString("abc"));
        assertEquals(32, DataUtils.SHA256Digest("abc".getBytes()).length);
        // SHA-256 gives 32 bytes, and the first byte ties the result to the digest of "abc".
        assertEquals((byte) 0xba, DataUtils.SHA256Digest("abc".getBytes())[0]);
        assertEquals(0.25f, DataUtils.floatFromData(DataUtils.dataWithFloat(0.25f)), 0);
        // Null data reads as 0.
        assertEquals(0f, DataUtils.floatFromData(null), 0);
        assertArrayEquals("abc".getBytes(), StringUtils.stringDataUsingEncoding(StringUtils.stringWithData("abc".getBytes(), "UTF-8"), "UTF-8"));
    }
}
