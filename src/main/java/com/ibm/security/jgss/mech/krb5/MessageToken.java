package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A per-message token of RFC 4121: the MIC token that a subclass reads, and the making of MIC
 * and wrap tokens.
 */
abstract class MessageToken {

    /**
     * TOK_ID of a MIC token, the first two octets of its header; WRAP_ID is the same for a wrap
     * token.
     */
    static final byte[] MIC_ID = {0x04, 0x04};

    static final byte[] WRAP_ID = {0x05, 0x04};

    /**
     * Bits of the flags octet, header[2].
     */
    static final int SENT_BY_ACCEPTOR = 0x01;

    static final int SEALED = 0x02;

    static final int ACCEPTOR_SUBKEY = 0x04;

    /**
     * TOK_ID 2, flags 1, filler 1, EC 2, RRC 2 and sequence number 8 octets.
     */
    static final int HEADER_LENGTH = 16;

    /** Key usages of RFC 4121 section 2. */
    static final int ACCEPTOR_SEAL = 22;

    static final int ACCEPTOR_SIGN = 23;

    static final int INITIATOR_SEAL = 24;

    static final int INITIATOR_SIGN = 25;

    protected int state;

    private final byte[] tokId;

    private final MessageProp msgProp;

    private final int usage;

    private final boolean isInitiator;

    private final EncryptionKey key;

    /**
     * A token to read: state is the context's (2 when established), tokId the TOK_ID that the
     * token begins with, msgTokenId the key usage of its checksum, isInitiator whether the
     * reading context is the initiator (the token then comes from the acceptor), key the key
     * of the context's tokens.
     */
    protected MessageToken(int state, byte[] tokId, MessageProp msgProp, int msgTokenId, boolean isInitiator,
            EncryptionKey key) throws GSSException {
        this.state = state;
        this.tokId = tokId;
        this.msgProp = msgProp;
        this.usage = msgTokenId;
        this.isInitiator = isInitiator;
        this.key = key;
    }

    abstract UnwrappedToken readToken() throws GSSException;

    /**
     * Checks the header of a MIC token (TOK_ID, sender, filler) and returns its parts, the
     * checksum as data; verify() checks the checksum.
     */
    UnwrappedToken parseToken(byte[] token) throws GSSException {
        // The length is tested first, so reading the TOK_ID octets never goes past the end of the
        // token.
        if (token == null || token.length < HEADER_LENGTH || token[0] != tokId[0] || token[1] != tokId[1]) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "not a MIC token");
        }
        int flags = checkSender(token, isInitiator);
        // In a MIC token octets 3 to 7 are all 0xFF: the filler and the places of EC and RRC.
        for (int i = 3; i < 8; i++) {
            if (token[i] != (byte) 0xFF) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "bad filler in a MIC token");
            }
        }
        // The whole header is kept because verify() needs it for the checksum.
        return new UnwrappedToken(Arrays.copyOf(token, HEADER_LENGTH), flags, readSeqNumber(token),
                Arrays.copyOfRange(token, HEADER_LENGTH, token.length));
    }

    /**
     * Checks the checksum of a parsed MIC token over a message: BAD_MIC where it differs.
     */
    void verify(UnwrappedToken mic, byte[] message, int offset, int length) throws GSSException {
        // The checksum covers the message followed by the header, the same order as in makeMic.
        byte[] signed = new byte[length + HEADER_LENGTH];
        System.arraycopy(message, offset, signed, 0, length);
        System.arraycopy(mic.header, 0, signed, length, HEADER_LENGTH);
        // MessageDigest.isEqual does not stop at the first differing octet.
        if (!MessageDigest.isEqual(checksum(key, usage, signed), mic.data)) {
            throw new GSSException(GSSException.BAD_MIC);
        }
        // A MIC gives no confidentiality, and QOP is always 0.
        msgProp.setPrivacy(false);
        msgProp.setQOP(0);
    }

    /**
     * A MIC token over a message: the header, then the checksum of the message and the header.
     */
    static byte[] makeMic(EncryptionKey key, int usage, int flags, long seqNumber, byte[] message, int offset,
            int length) throws GSSException {
        // In a MIC token EC and RRC are filler, 0xFFFF each.
        byte[] header = header(MIC_ID, flags, 0xFFFF, 0xFFFF, seqNumber);
        byte[] signed = new byte[length + HEADER_LENGTH];
        System.arraycopy(message, offset, signed, 0, length);
        System.arraycopy(header, 0, signed, length, HEADER_LENGTH);
        return concat(header, checksum(key, usage, signed));
    }

    /**
     * A wrap token of a message. Sealed: the header, then the message, the EC filler octets
     * and the header encrypted, EC chosen so that the encryption adds no padding. Otherwise:
     * the header (EC the checksum's length), the message and the checksum of the message and
     * the header with EC and RRC zero.
     */
    static byte[] makeWrap(EncryptionKey key, int usage, int flags, long seqNumber, boolean conf, byte[] message,
            int offset, int length) throws GSSException {
        EncTypeHandler handler = handler(key);
        byte[] plain = Arrays.copyOfRange(message, offset, offset + length);
        if (conf) {
            // A padding size of 0 is taken as 1, which avoids a division by zero and makes ec 0.
            int pad = Math.max(1, handler.paddingSize());
            // Example: pad 16, confounder 16, length 10: (16 + 10 + 16) % 16 = 10, so ec = 6 and
            // 16 + 10 + 6 + 16 = 48 octets. The outer % pad gives 0, not pad, where the sum is
            // already a multiple.
            int ec = (pad - (handler.confounderSize() + length + HEADER_LENGTH) % pad) % pad;
            byte[] header = header(WRAP_ID, flags | SEALED, ec, 0, seqNumber);
            // The encrypted header has RRC 0; the reader rebuilds it that way and compares it.
            return concat(header, encrypt(key, usage, concat(plain, new byte[ec], header)));
        }
        // The reader rebuilds this header from the flags and sequence number, so both sides must
        // zero EC and RRC the same way.
        byte[] zeroed = header(WRAP_ID, flags, 0, 0, seqNumber);
        byte[] checksum = checksum(key, usage, concat(plain, zeroed));
        return concat(header(WRAP_ID, flags, checksum.length, 0, seqNumber), plain, checksum);
    }

    /** The header of a token: TOK_ID, flags, filler, EC, RRC and the sequence number. */
    static byte[] header(byte[] tokId, int flags, int ec, int rrc, long seqNumber) {
        byte[] header = new byte[HEADER_LENGTH];
        header[0] = tokId[0];
        header[1] = tokId[1];
        // Only the low 8 bits of flags are written.
        header[2] = (byte) flags;
        header[3] = (byte) 0xFF;
        // EC and RRC are 16 bits, most significant octet first; higher bits are lost.
        header[4] = (byte) (ec >>> 8);
        header[5] = (byte) ec;
        header[6] = (byte) (rrc >>> 8);
        header[7] = (byte) rrc;
        // Example: seqNumber 0x0102 gives octets 8 to 15 as 00 00 00 00 00 00 01 02.
        for (int i = 0; i < 8; i++) {
            header[8 + i] = (byte) (seqNumber >>> (56 - 8 * i));
        }
        return header;
    }

    /**
     * The flags of a token's header, whose SentByAcceptor flag must name the peer of a context.
     */
    static int checkSender(byte[] header, boolean readByInitiator) throws GSSException {
        int flags = header[2] & 0xFF;
        // An initiator takes only tokens with SentByAcceptor set and an acceptor only tokens
        // without it, so a context's own token sent back to it is refused.
        if (((flags & SENT_BY_ACCEPTOR) != 0) != readByInitiator) {
            throw new GSSException(GSSException.BAD_MIC, 0, "token not sent by the peer");
        }
        return flags;
    }

    /**
     * Octets 8 to 15, most significant first; with the top bit set the result is negative.
     */
    static long readSeqNumber(byte[] header) {
        long number = 0;
        for (int i = 8; i < HEADER_LENGTH; i++) {
            number = (number << 8) | (header[i] & 0xFF);
        }
        return number;
    }

    /**
     * Joins the arrays in the given order; a null part throws NullPointerException.
     */
    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int position = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, position, part.length);
            position += part.length;
        }
        return result;
    }

    /**
     * Library errors, such as an unknown encryption type, become GSSException FAILURE.
     */
    static EncTypeHandler handler(EncryptionKey key) throws GSSException {
        try {
            return EncryptionHandler.getEncHandler(key.getEType());
        } catch (KrbException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.getMessage());
        }
    }

    /** The checksum of the key's encryption type, keyed with a key usage. */
    static byte[] checksum(EncryptionKey key, int usage, byte[] data) throws GSSException {
        try {
            return CheckSumHandler.getCheckSumHandler(handler(key).checksumType())
                    .checksumWithKey(data, key.getBytes(), usage);
        } catch (KrbException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.getMessage());
        }
    }

    static byte[] encrypt(EncryptionKey key, int usage, byte[] data) throws GSSException {
        try {
            return handler(key).encrypt(data, key.getBytes(), usage);
        } catch (KrbException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.getMessage());
        }
    }

    /** The plaintext of a ciphertext: BAD_MIC where its integrity fails. */
    static byte[] decrypt(EncryptionKey key, int usage, byte[] data) throws GSSException {
        try {
            return handler(key).decrypt(data, key.getBytes(), usage);
        } catch (KrbException | RuntimeException e) {
            throw new GSSException(GSSException.BAD_MIC, 0, e.getMessage());
        }
    }
}
