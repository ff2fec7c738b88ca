package com.ibm.security.krb5.internal.crypto;

/**
 * Sets DES odd parity: the low bit of each byte makes its count of one bits odd.
 */
public final class DesKeyParity {

    private DesKeyParity() {
    }

    public static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            // Changes eight bytes from offset in place. Example: 0x00 becomes 0x01, while 0x02
            // stays 0x02.
            int high = key[i] & 0xFE;
            key[i] = (byte) (Integer.bitCount(high) % 2 == 0 ? high | 1 : high);
        }
    }
}
