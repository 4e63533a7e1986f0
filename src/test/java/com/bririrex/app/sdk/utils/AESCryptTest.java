/*
 * Checks that AESCrypt round-trips text, including empty text: encrypting changes the text and
 * decrypting restores it. Decrypting something that is not its cipher text, or null, yields an
 * empty string instead of throwing.
 */
package com.bririrex.app.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESCryptTest {

    @Test
    public void decryptsWhatItEncrypts() {
        String mac = "48:D8:90:91:C7:3D";
        String enc = AESCrypt.encrypt(mac);
        assertNotEquals(mac, enc);
        assertEquals(mac, AESCrypt.decrypt(enc));
        assertEquals("", AESCrypt.decrypt(AESCrypt.encrypt("")));
    }

    @Test
    public void textThatIsNoCipherTextGivesEmpty() {
        // P2PManager fails a Wi-Fi Direct attempt on an empty decrypted address
        assertEquals("", AESCrypt.decrypt("48:D8:90:91:C7:3D"));
        assertEquals("", AESCrypt.decrypt(null));
    }
}
