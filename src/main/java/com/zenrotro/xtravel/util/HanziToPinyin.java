/*
 * Keeps one shared converter whose ICU transliterator turns a Han character into Latin pinyin and
 * then strips its tone marks down to ASCII. get walks the text one code point at a time and makes
 * a token for each Han character. Everything else collects in a buffer, and addOther flushes that
 * buffer as one token whenever a Han character, a whitespace or the end of the text is reached.
 * Null or empty input gives an empty list.
 */
package com.zenrotro.xtravel.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Splits a text into tokens: each Chinese character is one token whose target is its pinyin in
 * upper case ("重" gives "ZHONG"); runs of other characters are one token each, upper-cased. The
 * pinyin comes from the platform's transliterator.
 */
public class HanziToPinyin {

    private static HanziToPinyin instance;

    private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    public static class Token {
        public String target;

        Token(String target) {
            this.target = target;
        }
    }

    /**
     * Created on the first call; synchronized so that two threads never build two instances.
     */
    public static synchronized HanziToPinyin getInstance() {
        if (instance == null) {
            instance = new HanziToPinyin();
        }
        return instance;
    }

    public synchronized ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder other = new StringBuilder();
        // Steps by code point, not by char, so a character outside the Basic Multilingual Plane is
        // read whole rather than as two surrogate halves.
        for (int i = 0; i < input.length(); ) {
            int codePoint = input.codePointAt(i);
            String ch = new String(Character.toChars(codePoint));
            i += Character.charCount(codePoint);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                addOther(tokens, other);
                String pinyin = transliterator.transliterate(ch).trim().toUpperCase(Locale.ROOT);
                tokens.add(new Token(pinyin));
            } else if (Character.isWhitespace(codePoint)) {
                // Whitespace only ends a run and is itself dropped, so "南京 ab城" gives NAN, JING,
                // AB, CHENG.
                addOther(tokens, other);
            } else {
                other.append(ch);
            }
        }
        addOther(tokens, other);
        return tokens;
    }

    private static void addOther(ArrayList<Token> tokens, StringBuilder other) {
        if (other.length() > 0) {
            tokens.add(new Token(other.toString().toUpperCase(Locale.ROOT)));
            other.setLength(0);
        }
    }
}
