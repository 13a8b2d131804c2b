/*
 * Pairs a literal set of characters with a matching regex character class. Two shared instances
 * cover line breaks and space/tab, for membership tests and splitting.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.Arrays;

class CharacterSet {
    
    public static CharacterSet newlineCharacterSet = new CharacterSet("\r\n", "[\\r\\n]");
    public static CharacterSet whitespaceCharacterSet = new CharacterSet(" \t", "[ \\t]");
    
    private String characters;
    private String regEx;

    private CharacterSet(String characters, String regEx) {
        this.characters = characters;
        this.regEx = regEx;
    }
    
    public boolean characterIsMember(char c) {
        return characters.contains(String.valueOf(c));
    }

    /**
     * String.split keeps inner empty strings but drops trailing ones, so "a\r\nb" gives three
     * entries: "a", "" and "b".
     */
    public ArrayList<String> splitStringWithSet(String string) {
        return new ArrayList<String>(Arrays.asList(string.split(regEx)));
    }
    
}
