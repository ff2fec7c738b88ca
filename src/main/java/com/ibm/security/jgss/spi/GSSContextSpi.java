/*
 * Declares the operations that one mechanism's context supplies, named after the GSSContext calls
 * of org.ietf.jgss: request and get methods for the context's options, initSecContext and
 * acceptSecContext for the exchange of context tokens, then wrap, unwrap, getMIC and verifyMIC per
 * message, and export and dispose to end it. Each per-message operation comes in a stream form and
 * in an array form that takes an offset and a length.
 */
package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context of one mechanism. Context tokens are the mechanism's own: the
 * framing of the first token (RFC 2743 section 3.1) is done by the caller.
 */
public interface GSSContextSpi {

    Provider getProvider();

    void requestLifetime(int lifetime) throws GSSException;

    void requestMutualAuth(boolean state) throws GSSException;

    void requestReplayDet(boolean state) throws GSSException;

    void requestSequenceDet(boolean state) throws GSSException;

    void requestCredDeleg(boolean state) throws GSSException;

    void requestAnonymity(boolean state) throws GSSException;

    void requestConf(boolean state) throws GSSException;

    void requestInteg(boolean state) throws GSSException;

    void setChannelBinding(ChannelBinding channelBinding) throws GSSException;

    boolean getCredDelegState();

    boolean getMutualAuthState();

    boolean getReplayDetState();

    boolean getSequenceDetState();

    boolean getAnonymityState();

    boolean getConfState();

    boolean getIntegState();

    boolean isTransferable() throws GSSException;

    boolean isProtReady();

    boolean isInitiator();

    boolean isEstablished();

    int getLifetime();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    Oid getMech() throws GSSException;

    GSSCredentialSpi getDelegCred() throws GSSException;

    /**
     * The peer's token comes as a stream, with its length passed separately, and the bytes
     * returned are unframed, as the type comment notes.
     */
    byte[] initSecContext(InputStream inToken, int tokenLength) throws GSSException;

    byte[] acceptSecContext(InputStream inToken, int tokenLength) throws GSSException;

    /**
     * Following GSS_Wrap_size_limit of RFC 2743, the result is the largest message whose wrap
     * token, with or without confidentiality as confReq asks, fits in maxTokenSize.
     */
    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

    void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException;

    byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

    /**
     * In the Java bindings of the GSS-API, the MessageProp is filled in here and by verifyMIC with
     * the privacy, QOP and supplementary states of the token read.
     */
    void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException;

    byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

    void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException;

    byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException;

    void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException;

    void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
            MessageProp msgProp) throws GSSException;

    /**
     * The bytes written here are what MechanismFactory.getMechanismContext(byte[]) takes to bring
     * the context back.
     */
    byte[] export() throws GSSException;

    void dispose() throws GSSException;
}
