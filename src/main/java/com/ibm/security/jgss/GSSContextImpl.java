package com.ibm.security.jgss;

import java.io.InputStream;
import java.io.OutputStream;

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
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the framing of RFC 2743 section 3.1 and returns the inner token; the OID must be
     * the one given (DEFECTIVE_TOKEN or BAD_MECH otherwise).
     */
    public static byte[] unframeToken(Oid mech, byte[] token) throws GSSException {
        throw new UnsupportedOperationException();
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
