/*
 * Checks MainActivity's helpers on an activity that is built but never created, so no permission
 * request or page load runs: the chat text encoder and its decoder, md5Hex, and splitTokens.
 */
package com.privinor.okey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the app's calls rest on: the chat's text encoding, the id hash and the server's fields. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * get() without setup, so onCreate is never called.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();

    @Test
    public void theTurkishLettersAndPunctuationAreEncodedAndDecodedBack() {
        String text = "Çağrı, şöyle: \"İyi ünlü oyun\" ı-Ğ_Ş;Ö/Ü.&=+'";
        String encoded = activity.encodeText(text);
        // Every non-letter and non-digit, including '-', '_' and '.', and every byte of a Turkish
        // letter's UTF-8 form is written as %XX, and spaces are written as %20.
        assertEquals("%C3%87a%C4%9Fr%C4%B1%2C%20%C5%9F%C3%B6yle%3A%20%22%C4%B0yi%20%C3%BCnl%C3%BC%20oyun%22%20"
                + "%C4%B1%2D%C4%9E%5F%C5%9E%3B%C3%96%2F%C3%9C%2E%26%3D%2B%27", encoded);
        assertEquals(text, activity.decodeEscapes(encoded));
    }

    @Test
    public void md5HexIsTheLowerCaseDigestOfTheTrimmedText() {
        // " " trims to the empty string, and this is the well-known MD5 of empty input; "42\n" is
        // hashed as "42".
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MainActivity.md5Hex(" "));
        assertEquals("a1d0c6e83f027327d8461063f4ac58a6", MainActivity.md5Hex("42\n"));
    }

    @Test
    public void splitTokensDropsEmptyFields() {
        assertArrayEquals(new String[] {"47x", "<PARAM> kazandı", "Veli", "{chr}"},
                activity.splitTokens("47x||<PARAM> kazandı||Veli||{chr}", "||"));
        // Empty fields, whether between separators or after the last one, are dropped.
        assertArrayEquals(new String[] {"ping"}, activity.splitTokens("ping||||", "||"));
    }
}
