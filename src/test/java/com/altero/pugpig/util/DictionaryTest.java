package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileRoundTripKeepsTheValuesAndTheirTypes() throws Exception {
        // The values cover every stored type: string, date, list, nested dictionary, bool, float
        // and URL.
        Dictionary headers = Dictionary.withObject("abc", "ETag");
        // Arguments alternate value, then key.
        Dictionary dictionary = Dictionary.withObjectsAndKeys(
                "name", "KGDocumentName",
                new Date(1000), "KGDocumentUpdatedDate",
                new ArrayList<String>(Arrays.asList("a", "b")), "KGDocumentCategories",
                headers, "KGDocumentAuthHeaders");
        dictionary.setBool(true, "KGDocumentDraft");
        dictionary.setFloat(0.5f, "KGDocumentDownloadProgress");
        dictionary.setURLString(new URL("https://example.com/feed.xml"), "KGDocumentSourceURL");
        String path = new File(folder.getRoot(), "doc.plist").getPath();

        assertTrue(dictionary.writeToFile(path));
        Dictionary read = Dictionary.withContentsOfFile(path);

        // Seven keys are written and seven read back, so the file format neither drops nor adds
        // entries.
        assertEquals(7, read.count());
        assertEquals("name", read.objectForKey("KGDocumentName"));
        assertEquals(new Date(1000), read.objectForKey("KGDocumentUpdatedDate"));
        assertEquals(Arrays.asList("a", "b"), read.objectForKey("KGDocumentCategories"));
        assertEquals("abc", ((Dictionary) read.objectForKey("KGDocumentAuthHeaders")).stringForKey("ETag"));
        assertTrue(read.boolForKey("KGDocumentDraft"));
        assertEquals(0.5f, read.floatForKey("KGDocumentDownloadProgress"), 0);
        // The URL comes back readable as a URL, not only as its text.
        assertEquals("https://example.com/feed.xml", read.URLStringForKey("KGDocumentSourceURL").toExternalForm());
        // A missing file gives null rather than an empty dictionary.
        assertNull(Dictionary.withContentsOfFile(new File(folder.getRoot(), "missing").getPath()));
    }

    @Test
    public void settingNullRemovesTheKey() {
        Dictionary dictionary = Dictionary.withObject("v", "k");
        // Setting null removes the key, so both count and allKeys lose it.
        dictionary.setObject(null, "k");
        assertEquals(0, dictionary.count());
        assertFalse(dictionary.allKeys().contains("k"));
    }

    @Test
    public void typedReadsConvertStoredValues() {
        // "yes" reads as true, "0" as false and a missing key as false; "42px" gives 42 from its
        // leading digits; the number 7 reads as the string "7".
        Dictionary dictionary = Dictionary.withObjectsAndKeys("yes", "b1", "0", "b2", "42px", "i", "2.5", "f", 7, "n");
        assertTrue(dictionary.boolForKey("b1"));
        assertFalse(dictionary.boolForKey("b2"));
        assertFalse(dictionary.boolForKey("missing"));
        assertEquals(42, dictionary.integerForKey("i"));
        assertEquals(2.5f, dictionary.floatForKey("f"), 0);
        assertEquals("7", dictionary.stringForKey("n"));
        assertEquals(7, dictionary.integerForKey("n"));
    }

    @Test
    public void caseInsensitiveLookupFindsAnyCase() {
        Dictionary dictionary = Dictionary.withObject("Google", "Store");
        assertEquals("Google", dictionary.objectForCaseInsensitiveStringKey("store"));
        // Only the case-insensitive lookup finds a key stored in another case; objectForKey
        // matches exactly.
        assertNull(dictionary.objectForKey("store"));
    }
}
