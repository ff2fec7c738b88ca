package com.ibm.security.jgss;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A GSS-API security context, delegating to the context of its mechanism.
 */
public class GSSContextImpl implements GSSContext {

    GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
            throws GSSException {
        throw new UnsupportedOperationException();
    }

    GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred) throws GSSException {
        throw new UnsupportedOperationException();
    }

    GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException {
        throw new UnsupportedOperationException();
    }

    /**
     * Frames a mechanism's token as RFC 2743 section 3.1 says: 0x60, the DER length, the
     * mechanism's OID and the inner token.
     */
    public static byte[] frameToken(Oid mech, byte[] innerToken) throws GSSException {
        byte[] mechDer = mech.getDER();
        int bodyLength = mechDer.length + innerToken.length;
        ByteArrayOutputStream token = new ByteArrayOutputStream(bodyLength + 6);
        token.write(0x60);
        if (bodyLength < 0x80) {
            token.write(bodyLength);
        } else {
            int lengthBytes = (32 - Integer.numberOfLeadingZeros(bodyLength) + 7) / 8;
            token.write(0x80 | lengthBytes);
            for (int i = lengthBytes - 1; i >= 0; i--) {
                token.write(bodyLength >>> (8 * i));
            }
        }
        token.write(mechDer, 0, mechDer.length);
        token.write(innerToken, 0, innerToken.length);
        return token.toByteArray();
    }

    /**
     * Reads the framing of RFC 2743 section 3.1 and returns the inner token; the OID must be
     * the one given (DEFECTIVE_TOKEN or BAD_MECH otherwise).
     */
    public static byte[] unframeToken(Oid mech, byte[] token) throws GSSException {
        int[] position = new int[1];
        Oid tokenMech = readFraming(token, position);
        if (!tokenMech.equals(mech)) {
            throw new GSSException(GSSException.BAD_MECH);
        }
        return Arrays.copyOfRange(token, position[0], token.length);
    }

    // Reads 0x60, the DER length and the mechanism's OID; position ends at the inner token.
    private static Oid readFraming(byte[] token, int[] position) throws GSSException {
        try {
            int pos = 0;
            if (token[pos++] != 0x60) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            int length = token[pos++] & 0xFF;
            if (length >= 0x80) {
                int lengthBytes = length & 0x7F;
                if (lengthBytes > 4) {
                    throw new GSSException(GSSException.DEFECTIVE_TOKEN);
                }
                length = 0;
                for (int i = 0; i < lengthBytes; i++) {
                    length = (length << 8) | (token[pos++] & 0xFF);
                }
            }
            if (length != token.length - pos || token[pos] != 0x06) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            int oidEnd = pos + 2 + (token[pos + 1] & 0xFF);
            Oid mech = new Oid(Arrays.copyOfRange(token, pos, oidEnd));
            position[0] = oidEnd;
            return mech;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
    }

    public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public boolean isEstablished() {
        throw new UnsupportedOperationException();
    }

    public void dispose() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] export() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void requestMutualAuth(boolean state) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void requestReplayDet(boolean state) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void requestSequenceDet(boolean state) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void requestCredDeleg(boolean state) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void requestAnonymity(boolean state) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void requestConf(boolean state) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void requestInteg(boolean state) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void requestLifetime(int lifetime) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public boolean getCredDelegState() {
        throw new UnsupportedOperationException();
    }

    public boolean getMutualAuthState() {
        throw new UnsupportedOperationException();
    }

    public boolean getReplayDetState() {
        throw new UnsupportedOperationException();
    }

    public boolean getSequenceDetState() {
        throw new UnsupportedOperationException();
    }

    public boolean getAnonymityState() {
        throw new UnsupportedOperationException();
    }

    public boolean isTransferable() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public boolean isProtReady() {
        throw new UnsupportedOperationException();
    }

    public boolean getConfState() {
        throw new UnsupportedOperationException();
    }

    public boolean getIntegState() {
        throw new UnsupportedOperationException();
    }

    public int getLifetime() {
        throw new UnsupportedOperationException();
    }

    public GSSName getSrcName() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSName getTargName() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public Oid getMech() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSCredential getDelegCred() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public boolean isInitiator() throws GSSException {
        throw new UnsupportedOperationException();
    }
}
