package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 section 5.1: stretches or shrinks an input to n bytes.
 */
public class NFold {

    private final byte[] input;

    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public NFold(byte[] input) {
        // Cloned, so later changes to the caller's array do not change the result.
        this.input = input.clone();
    }

    /**
     * Folds the input to the given number of bytes; an empty input folds to zeros.
     */
    public byte[] fold(int outBytes) {
        byte[] out = new byte[outBytes];
        int inBytes = input.length;
        if (inBytes == 0) {
            return out;
        }
        // Dividing before multiplying delays overflow. Example: 7 bytes folded to 8 gives lcm 56,
        // so eight copies, each rotated 13 bits further, are added into seven 8-byte blocks.
        int lcm = outBytes / gcd(outBytes, inBytes) * inBytes;
        int carry = 0;
        // add up the rotated copies, least significant byte first, with end-around carry
        for (int i = lcm - 1; i >= 0; i--) {
            int copy = i / inBytes;
            int bit = ((inBytes << 3) - 1) + (((inBytes << 3) + 13) * copy) + ((inBytes - (i % inBytes)) << 3);
            int msbit = bit % (inBytes << 3);
            int b = (((input[((inBytes - 1) - (msbit >>> 3)) % inBytes] & 0xFF) << 8)
                    | (input[(inBytes - (msbit >>> 3)) % inBytes] & 0xFF));
            carry += ((b >>> ((msbit & 7) + 1)) & 0xFF) + (out[i % outBytes] & 0xFF);
            out[i % outBytes] = (byte) carry;
            carry >>>= 8;
        }
        // Carry left over wraps round to the least significant end again, as in ones'-complement
        // addition.
        for (int i = outBytes - 1; carry != 0 && i >= 0; i--) {
            carry += out[i] & 0xFF;
            out[i] = (byte) carry;
            carry >>>= 8;
        }
        return out;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
