package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Reads and unwraps a wrap token of RFC 4121.
 */
abstract class TokenUnwrapper {

    protected int tokenState;

    private final MessageProp msgProp;

    private final int usage;

    private final boolean isInitiator;

    private final EncryptionKey key;

    private final TokenNumber tokenNumber;

    /**
     * An unwrapper for a context: contextState is its state (2 when established), msgNumber
     * the key usage of the peer's wrap tokens, isInitiator whether the context is the
     * initiator (the token then comes from the acceptor), subkey the key of the context's
     * tokens, thisTokenNumber the peer's sequence numbers.
     */
    protected TokenUnwrapper(int contextState, MessageProp msgProp, int msgNumber, boolean isInitiator,
            EncryptionKey subkey, TokenNumber thisTokenNumber) throws GSSException {
        this.tokenState = contextState;
        this.msgProp = msgProp;
        this.usage = msgNumber;
        this.isInitiator = isInitiator;
        this.key = subkey;
        this.tokenNumber = thisTokenNumber;
    }

    abstract UnwrappedToken unwrap() throws GSSException;

    /**
     * Reads a wrap token to the end of a stream and parts it, undoing the rotation of its RRC.
     */
    ThreePartMessage readMessage(InputStream stream) throws GSSException {
        byte[] token;
        try {
            // The token is taken to run to the end of the stream.
            token = stream.readAllBytes();
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
        // Only TOK_ID and the filler octet are checked, because in a wrap token octets 4 to 7 hold
        // EC and RRC.
        if (token.length < MessageToken.HEADER_LENGTH || token[0] != MessageToken.WRAP_ID[0]
                || token[1] != MessageToken.WRAP_ID[1] || token[3] != (byte) 0xFF) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "not a wrap token");
        }
        byte[] header = Arrays.copyOf(token, MessageToken.HEADER_LENGTH);
        int flags = MessageToken.checkSender(header, isInitiator);
        int bodyLength = token.length - MessageToken.HEADER_LENGTH;
        // RRC is reduced modulo the body length, so a rotation larger than the body wraps around.
        // An empty body has no rotation, which also avoids a division by zero.
        int rrc = bodyLength == 0 ? 0 : (((header[6] & 0xFF) << 8) | (header[7] & 0xFF)) % bodyLength;
        byte[] body = new byte[bodyLength];
        // The first rrc octets received go to the end. Example: body ABCDEFGHIJ with RRC 3 becomes
        // DEFGHIJABC.
        System.arraycopy(token, MessageToken.HEADER_LENGTH + rrc, body, 0, bodyLength - rrc);
        System.arraycopy(token, MessageToken.HEADER_LENGTH, body, bodyLength - rrc, rrc);
        // A sealed body is all ciphertext; its EC counts filler inside it and is applied after
        // decryption.
        if ((flags & MessageToken.SEALED) != 0) {
            return new ThreePartMessage(header, body, new byte[0]);
        }
        int ec = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
        // In an unsealed token EC is the checksum length, split off the end of the body; a larger
        // EC would give a negative length.
        if (ec > bodyLength) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "wrap token too short");
        }
        return new ThreePartMessage(header, Arrays.copyOf(body, bodyLength - ec),
                Arrays.copyOfRange(body, bodyLength - ec, bodyLength));
    }

    /**
     * Decrypts or checks a token's message (BAD_MIC where it was changed), sets the privacy
     * and QOP of the MessageProp, and records the token's number.
     */
    UnwrappedToken unwrapMessage(ThreePartMessage msg) throws GSSException {
        int flags = msg.header[2] & 0xFF;
        int ec = ((msg.header[4] & 0xFF) << 8) | (msg.header[5] & 0xFF);
        long seqNumber = MessageToken.readSeqNumber(msg.header);
        boolean sealed = (flags & MessageToken.SEALED) != 0;
        byte[] data;
        if (sealed) {
            byte[] plain = MessageToken.decrypt(key, usage, msg.body);
            // The plaintext is the data, then EC filler octets, then a 16-octet copy of the
            // header.
            int dataLength = plain.length - ec - MessageToken.HEADER_LENGTH;
            // The header is rebuilt with RRC 0, as the sender encrypted it, so a received header
            // with other flags, EC or number does not match.
            byte[] expected = MessageToken.header(MessageToken.WRAP_ID, flags, ec, 0, seqNumber);
            // The length is tested first, so a plaintext shorter than the header never reaches
            // copyOfRange.
            if (dataLength < 0 || !MessageDigest.isEqual(expected,
                    Arrays.copyOfRange(plain, plain.length - MessageToken.HEADER_LENGTH, plain.length))) {
                throw new GSSException(GSSException.BAD_MIC);
            }
            data = Arrays.copyOf(plain, dataLength);
        } else {
            // The same zeroed header as in makeWrap; otherwise the checksums differ.
            byte[] zeroed = MessageToken.header(MessageToken.WRAP_ID, flags, 0, 0, seqNumber);
            byte[] checksum = MessageToken.checksum(key, usage, MessageToken.concat(msg.body, zeroed));
            if (!MessageDigest.isEqual(checksum, msg.trailer)) {
                throw new GSSException(GSSException.BAD_MIC);
            }
            data = msg.body;
        }
        msgProp.setPrivacy(sealed);
        msgProp.setQOP(0);
        // The number is recorded only after the checks pass, so a token that fails never marks a
        // number as seen.
        if (tokenNumber != null) {
            tokenNumber.check(seqNumber, msgProp);
        }
        return new UnwrappedToken(msg.header, flags, seqNumber, data);
    }
}
