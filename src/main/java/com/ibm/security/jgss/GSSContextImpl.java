/*
 * Wraps a mechanism-level GSSContextSpi and adds the RFC 2743 framing that only the first context
 * token carries. An initiator creates its mechanism context at construction and frames just its
 * first output token. An acceptor has no mechanism context until its first token arrives; the OID
 * in that token's framing picks the mechanism, and only the inner token is passed on. Per-message
 * calls and name lookups delegate to mechContext and fail with NO_CONTEXT once dispose or export
 * has cleared it, while state queries answer false or zero instead. A channel binding is kept so
 * an acceptor can hand it to the mechanism context it creates later.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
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
 * A GSS-API security context, delegating to the context of its mechanism: the preferred
 * mechanism where none is named, and for an acceptor the mechanism that the first token names.
 */
public class GSSContextImpl implements GSSContext {

    private final GSSManagerImpl manager;

    private final boolean initiator;

    private final GSSCredentialImpl myCred;

    /**
     * For an acceptor this is null until the first token names the mechanism; for an initiator it
     * is fixed at construction.
     */
    private Oid mech;

    /**
     * Null before an acceptor's first token and after dispose or export; mechContext() turns that
     * into NO_CONTEXT.
     */
    private GSSContextSpi mechContext;

    /**
     * Kept because an acceptor's mechanism context may not exist yet when the binding is set.
     */
    private ChannelBinding channelBinding;

    /**
     * Set by the first init or accept call, or by import; it decides whether input and output are
     * framed tokens and whether stream init reads anything.
     */
    private boolean started;

    GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
            throws GSSException {
        this.manager = manager;
        this.initiator = true;
        this.myCred = credentialOf(myCred);
        // With no mechanism named, the first entry of manager.getMechs(), the preferred one, is
        // used.
        this.mech = mech != null ? mech : manager.getMechs()[0];
        // The peer's per-mechanism element is needed, so a null peer or a name from another
        // implementation fails with BAD_NAME.
        if (!(peer instanceof GSSNameImpl)) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "no target name");
        }
        GSSNameSpi peerElement = ((GSSNameImpl) peer).getElement(this.mech);
        mechContext = manager.createMechContext(peerElement, credentialElement(true), lifetime, this.mech);
    }

    /**
     * The acceptor leaves mech and mechContext null; acceptSecContext fills both from the first
     * token.
     */
    GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred) throws GSSException {
        this.manager = manager;
        this.initiator = false;
        this.myCred = credentialOf(myCred);
    }

    /**
     * A context from what export() wrote: the length of the mechanism's OID in two bytes, the
     * OID, then what the mechanism's context exported.
     */
    GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException {
        this.manager = manager;
        this.myCred = null;
        if (interProcessToken == null || interProcessToken.length < 2) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "not an exported context");
        }
        // The first two bytes are a big-endian OID length, as export writes it; bytes 0x00 0x0B
        // give oidEnd 13, so bytes 2 to 12 are the OID's DER and everything from 13 on belongs to
        // the mechanism.
        int oidEnd = 2 + (((interProcessToken[0] & 0xFF) << 8) | (interProcessToken[1] & 0xFF));
        if (oidEnd > interProcessToken.length) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "not an exported context");
        }
        mech = new Oid(Arrays.copyOfRange(interProcessToken, 2, oidEnd));
        mechContext = manager.createMechContext(Arrays.copyOfRange(interProcessToken, oidEnd,
                interProcessToken.length), mech);
        // This layer records only the OID, so the role is asked of the restored mechanism context.
        initiator = mechContext.isInitiator();
        // Marked started, so later calls treat their input as unframed mechanism tokens rather
        // than a first token.
        started = true;
    }

    /**
     * Null passes through and stands for the default credential; other GSSCredential
     * implementations are refused because their elements cannot be reached.
     */
    private static GSSCredentialImpl credentialOf(GSSCredential cred) throws GSSException {
        if (cred != null && !(cred instanceof GSSCredentialImpl)) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "foreign credential");
        }
        return (GSSCredentialImpl) cred;
    }

    // null where the default credential is meant
    private GSSCredentialSpi credentialElement(boolean initiate) throws GSSException {
        if (myCred == null) {
            return null;
        }
        // Looks for an element of this mechanism with the wanted role; an INITIATE_ONLY credential
        // used to accept, for example, gets NO_CRED.
        GSSCredentialSpi element = myCred.getElement(mech, initiate);
        if (element == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "no credential of {0} to {1}",
                    new Object[] {mech, initiate ? "initiate" : "accept"});
        }
        return element;
    }

    /**
     * Frames a mechanism's token as RFC 2743 section 3.1 says: 0x60, the DER length, the
     * mechanism's OID and the inner token.
     */
    public static byte[] frameToken(Oid mech, byte[] innerToken) throws GSSException {
        byte[] mechDer = mech.getDER();
        int bodyLength = mechDer.length + innerToken.length;
        // The capacity leaves room for the 0x60 tag and at most five length bytes, 0x84 and four
        // bytes of an int.
        ByteArrayOutputStream token = new ByteArrayOutputStream(bodyLength + 6);
        token.write(0x60);
        // Lengths below 128 use the one-byte short form.
        if (bodyLength < 0x80) {
            token.write(bodyLength);
        } else {
            // The long form counts the bytes the length needs: 300 has nine significant bits, so
            // two bytes, written as 0x82 0x01 0x2C.
            int lengthBytes = (32 - Integer.numberOfLeadingZeros(bodyLength) + 7) / 8;
            token.write(0x80 | lengthBytes);
            for (int i = lengthBytes - 1; i >= 0; i--) {
                // ByteArrayOutputStream.write keeps only the low eight bits, so the shift alone
                // selects each byte.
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
        // The framing is checked first, so a well-formed token of another mechanism gets BAD_MECH
        // rather than DEFECTIVE_TOKEN.
        if (!tokenMech.equals(mech)) {
            throw new GSSException(GSSException.BAD_MECH);
        }
        return Arrays.copyOfRange(token, position[0], token.length);
    }

    // Reads 0x60, the DER length and the mechanism's OID; position ends at the inner token.
    private static Oid readFraming(byte[] token, int[] position) throws GSSException {
        // the whole token is one DER element, whose content begins with the OID
        if (token.length < 2 || token[0] != 0x60
                || readToken(new ByteArrayInputStream(token)).length != token.length) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        // Skips the tag, the first length byte and any long-form length bytes: token[1] of 0x82
        // puts pos at 4.
        int pos = 2 + ((token[1] & 0x80) == 0 ? 0 : token[1] & 0x7F);
        try {
            // 0x06 is the DER tag of an object identifier, which must open the content.
            if (token[pos] != 0x06) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            // The OID element is its tag, one length byte and that many content bytes: 06 09 gives
            // oidEnd at pos plus 11.
            int oidEnd = pos + 2 + (token[pos + 1] & 0xFF);
            Oid mech = new Oid(Arrays.copyOfRange(token, pos, oidEnd));
            position[0] = oidEnd;
            return mech;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
    }

    private GSSContextSpi mechContext() throws GSSException {
        if (mechContext == null) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "no context");
        }
        return mechContext;
    }

    /**
     * Reads one context token, a DER element, from a stream.
     */
    private static byte[] readToken(InputStream in) throws GSSException {
        try {
            DataInputStream data = new DataInputStream(in);
            ByteArrayOutputStream token = new ByteArrayOutputStream();
            // The tag is copied as it is; the returned array keeps the whole header so the caller
            // can reparse the element.
            token.write(data.readUnsignedByte());
            int length = data.readUnsignedByte();
            token.write(length);
            // In the long form the low seven bits count the length bytes; more than four would not
            // fit an int.
            if (length >= 0x80) {
                int lengthBytes = length & 0x7F;
                if (lengthBytes > 4) {
                    throw new GSSException(GSSException.DEFECTIVE_TOKEN);
                }
                length = 0;
                for (int i = 0; i < lengthBytes; i++) {
                    int b = data.readUnsignedByte();
                    token.write(b);
                    // Builds the length big-endian: 0x82 0x01 0x2C reads as 300.
                    length = (length << 8) | b;
                }
            }
            byte[] content = new byte[length];
            // readFully throws EOFException when fewer content bytes arrive than the length
            // states, which becomes DEFECTIVE_TOKEN.
            data.readFully(content);
            token.write(content);
            return token.toByteArray();
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    private static void write(OutputStream out, byte[] token) throws GSSException {
        try {
            out.write(token);
            // Flushed so the token reaches the underlying stream before this call returns.
            out.flush();
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
        if (!initiator) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "not an initiator");
        }
        boolean first = !started;
        started = true;
        // On the first call the initiator speaks first, so any input is ignored and the mechanism
        // gets no stream and length 0.
        InputStream in = first || inputBuf == null ? null : new ByteArrayInputStream(inputBuf, offset, len);
        byte[] token = mechContext().initSecContext(in, first ? 0 : len);
        // Only the first output is framed; later tokens, and a null meaning nothing to send, go
        // out as the mechanism made them.
        return first && token != null ? frameToken(mech, token) : token;
    }

    public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        // Nothing is read before the first call, since the initiator has no input then; afterwards
        // one DER element is read per call.
        byte[] in = started ? readToken(inStream) : null;
        byte[] token = initSecContext(in, 0, in == null ? 0 : in.length);
        if (token == null) {
            return 0;
        }
        write(outStream, token);
        return token.length;
    }

    public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
        if (initiator) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "not an acceptor");
        }
        // Copies the slice so the framing offsets start at zero.
        byte[] token = Arrays.copyOfRange(inToken, offset, offset + len);
        if (!started) {
            int[] position = new int[1];
            // The mechanism must be read before the credential element is looked up, since the
            // lookup is by mechanism; if the framing is bad, started stays false and the next call
            // again treats its token as the first.
            mech = readFraming(token, position);
            mechContext = manager.createMechContext(credentialElement(false), mech);
            // A binding set before the first token is applied now that a mechanism context exists.
            if (channelBinding != null) {
                mechContext.setChannelBinding(channelBinding);
            }
            started = true;
            token = Arrays.copyOfRange(token, position[0], token.length);
        }
        // Later tokens reach the mechanism unframed; a null result means no reply is due.
        return mechContext().acceptSecContext(new ByteArrayInputStream(token), token.length);
    }

    public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        byte[] in = readToken(inStream);
        byte[] token = acceptSecContext(in, 0, in.length);
        if (token != null) {
            write(outStream, token);
        }
    }

    public boolean isEstablished() {
        return mechContext != null && mechContext.isEstablished();
    }

    /**
     * A second dispose finds mechContext null and does nothing.
     */
    public void dispose() throws GSSException {
        if (mechContext != null) {
            mechContext.dispose();
            mechContext = null;
        }
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        return mechContext().getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        return mechContext().wrap(inBuf, offset, len, msgProp);
    }

    public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        mechContext().wrap(inStream, outStream, msgProp);
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        return mechContext().unwrap(inBuf, offset, len, msgProp);
    }

    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        mechContext().unwrap(inStream, outStream, msgProp);
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
        return mechContext().getMIC(inMsg, offset, len, msgProp);
    }

    public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        mechContext().getMIC(inStream, outStream, msgProp);
    }

    public void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
            MessageProp msgProp) throws GSSException {
        mechContext().verifyMIC(inToken, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
    }

    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
        mechContext().verifyMIC(tokStream, msgStream, msgProp);
    }

    /**
     * The established context for another process (see the constructor from bytes); this
     * context is not usable afterwards.
     */
    public byte[] export() throws GSSException {
        if (!isEstablished()) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "context not established");
        }
        byte[] mechPart = mechContext.export();
        byte[] oid = mech.getDER();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two big-endian length bytes, the form the constructor from bytes reads back.
        out.write(oid.length >>> 8);
        out.write(oid.length);
        out.write(oid, 0, oid.length);
        out.write(mechPart, 0, mechPart.length);
        // Clearing mechContext makes isEstablished false and every delegating call fail with
        // NO_CONTEXT.
        mechContext = null;
        return out.toByteArray();
    }

    // Requests go to an initiator's mechanism context; an acceptor has nothing to request.
    private GSSContextSpi requestTarget() throws GSSException {
        // An initiator after dispose or export gets NO_CONTEXT here; an acceptor's requests are
        // silently dropped.
        return initiator ? mechContext() : null;
    }

    public void requestMutualAuth(boolean state) throws GSSException {
        GSSContextSpi target = requestTarget();
        if (target != null) {
            target.requestMutualAuth(state);
        }
    }

    public void requestReplayDet(boolean state) throws GSSException {
        GSSContextSpi target = requestTarget();
        if (target != null) {
            target.requestReplayDet(state);
        }
    }

    public void requestSequenceDet(boolean state) throws GSSException {
        GSSContextSpi target = requestTarget();
        if (target != null) {
            target.requestSequenceDet(state);
        }
    }

    public void requestCredDeleg(boolean state) throws GSSException {
        GSSContextSpi target = requestTarget();
        if (target != null) {
            target.requestCredDeleg(state);
        }
    }

    public void requestAnonymity(boolean state) throws GSSException {
        GSSContextSpi target = requestTarget();
        if (target != null) {
            target.requestAnonymity(state);
        }
    }

    public void requestConf(boolean state) throws GSSException {
        GSSContextSpi target = requestTarget();
        if (target != null) {
            target.requestConf(state);
        }
    }

    public void requestInteg(boolean state) throws GSSException {
        GSSContextSpi target = requestTarget();
        if (target != null) {
            target.requestInteg(state);
        }
    }

    public void requestLifetime(int lifetime) throws GSSException {
        GSSContextSpi target = requestTarget();
        if (target != null) {
            target.requestLifetime(lifetime);
        }
    }

    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        // Stored even when forwarded, so an acceptor that has no mechanism context yet still gets
        // the binding on its first token.
        channelBinding = cb;
        if (mechContext != null) {
            mechContext.setChannelBinding(cb);
        }
    }

    /**
     * These state queries answer false, or 0 for the lifetime, when there is no mechanism context,
     * rather than throwing.
     */
    public boolean getCredDelegState() {
        return mechContext != null && mechContext.getCredDelegState();
    }

    public boolean getMutualAuthState() {
        return mechContext != null && mechContext.getMutualAuthState();
    }

    public boolean getReplayDetState() {
        return mechContext != null && mechContext.getReplayDetState();
    }

    public boolean getSequenceDetState() {
        return mechContext != null && mechContext.getSequenceDetState();
    }

    public boolean getAnonymityState() {
        return mechContext != null && mechContext.getAnonymityState();
    }

    public boolean isTransferable() throws GSSException {
        return mechContext != null && mechContext.isTransferable();
    }

    public boolean isProtReady() {
        return mechContext != null && mechContext.isProtReady();
    }

    public boolean getConfState() {
        return mechContext != null && mechContext.getConfState();
    }

    public boolean getIntegState() {
        return mechContext != null && mechContext.getIntegState();
    }

    public int getLifetime() {
        return mechContext == null ? 0 : mechContext.getLifetime();
    }

    public GSSName getSrcName() throws GSSException {
        GSSNameSpi name = mechContext().getSrcName();
        // The mechanism's name element is wrapped by the manager into a GSSName; a null from the
        // mechanism stays null.
        return name == null ? null : manager.createName(name);
    }

    public GSSName getTargName() throws GSSException {
        GSSNameSpi name = mechContext().getTargName();
        return name == null ? null : manager.createName(name);
    }

    public Oid getMech() throws GSSException {
        // An acceptor answers null until its first token has been read.
        return mech;
    }

    public GSSCredential getDelegCred() throws GSSException {
        GSSCredentialSpi cred = mechContext().getDelegCred();
        // A delegated mechanism credential is wrapped by the manager into a GSSCredential.
        return cred == null ? null : manager.createCredentialImpl(cred);
    }

    public boolean isInitiator() throws GSSException {
        return initiator;
    }
}
