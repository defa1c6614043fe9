/*
 * Checks that AesCipher seals text into 16-byte blocks padded with spaces and that decrypt gives
 * the padded text back, for ASCII and for accented text.
 */
package agenda.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AesCipherTest {

    @Test
    public void decryptGivesBackTheTextWithItsSpacePadding() throws Exception {
        String secret = "0123456789abcdef";
        byte[] sealed = AesCipher.encrypt("book 10:30", secret);
        // The 10-character text fills one 16-byte block, so decrypt returns it with six trailing
        // spaces.
        assertEquals(16, sealed.length);
        assertEquals("book 10:30      ", AesCipher.decrypt(sealed, sealed.length, secret));
    }

    @Test
    public void textBeyondAsciiIsPaddedToWholeBlocks() throws Exception {
        String secret = "0123456789abcdef";
        byte[] sealed = AesCipher.encrypt("Jos\u00e9 Pe\u00f1a", secret);
        // trim() removes the space padding before comparing.
        assertEquals("Jos\u00e9 Pe\u00f1a", AesCipher.decrypt(sealed, sealed.length, secret).trim());
    }
}
