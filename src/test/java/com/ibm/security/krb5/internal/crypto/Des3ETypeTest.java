/*
 * Asserts that Des3EType rejects a null input or a 16-byte key with IllegalArgumentException, and
 * that with a KEY_SIZE key, encrypt, decrypt, stringToKey and deriveKey each end in
 * KrbCryptoException.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class Des3ETypeTest {

    @Test
    void checksArgumentsThenFailsForWantOfItsHiddenCipher() {
        Des3EType des3 = new Des3EType();
        byte[] key = new byte[Des3EType.KEY_SIZE];
        byte[] shortKey = new byte[16];
        byte[] cipherText = new byte[28];

        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, key, 1));
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(null, key, 1));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], shortKey, 1));
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(cipherText, shortKey, 1));
        assertThrows(IllegalArgumentException.class, () -> Des3EType.deriveKey(shortKey, 1));

        // The same calls as above now take a full KEY_SIZE key, so the argument checks pass and a
        // different failure, KrbCryptoException, is expected.
        assertThrows(KrbCryptoException.class, () -> des3.encrypt(new byte[8], key, 1));
        assertThrows(KrbCryptoException.class, () -> des3.decrypt(cipherText, key, 1));
        assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("secret", "EXAMPLE.COMalice"));
        assertThrows(KrbCryptoException.class, () -> Des3EType.deriveKey(key, 1));
    }
}
