package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context of the Kerberos V5 mechanism (RFC 4121).
 */
class Krb5Context implements GSSContextSpi {

    /** An initiator's context for a peer. */
    Krb5Context(GSSCaller caller, KerberosGssName peer, Krb5TicketHolder myCred, int lifetime) throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** An acceptor's context. */
    Krb5Context(GSSCaller caller, Krb5AcceptCredential myCred) throws GSSException {
        throw new UnsupportedOperationException();
    }

    /** A context brought back from what export() wrote. */
    Krb5Context(GSSCaller caller, byte[] exportedContext) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public Provider getProvider() {
        throw new UnsupportedOperationException();
    }

    public void requestLifetime(int lifetime) throws GSSException {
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

    public void setChannelBinding(ChannelBinding channelBinding) throws GSSException {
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

    public boolean getConfState() {
        throw new UnsupportedOperationException();
    }

    public boolean getIntegState() {
        throw new UnsupportedOperationException();
    }

    public boolean isTransferable() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public boolean isProtReady() {
        throw new UnsupportedOperationException();
    }

    public boolean isInitiator() {
        throw new UnsupportedOperationException();
    }

    public boolean isEstablished() {
        throw new UnsupportedOperationException();
    }

    public int getLifetime() {
        throw new UnsupportedOperationException();
    }

    public GSSNameSpi getSrcName() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSNameSpi getTargName() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public Oid getMech() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSCredentialSpi getDelegCred() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] initSecContext(InputStream inToken, int tokenLength) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] acceptSecContext(InputStream inToken, int tokenLength) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] export() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void dispose() throws GSSException {
        throw new UnsupportedOperationException();
    }
}
