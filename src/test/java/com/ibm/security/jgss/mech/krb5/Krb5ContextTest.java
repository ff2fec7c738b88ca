/*
 * Tests Kerberos security contexts end to end against a test KDC: establishment with and without
 * mutual authentication, channel bindings, interoperation with the JDK's own Kerberos mechanism,
 * wrap and MIC tokens with tampering and sequencing, replay of first tokens, and export and import
 * of an established context. Each side runs its token steps inside Subject.doAs with the user or
 * service subject through as, which unwraps PrivilegedActionException. The initiator, acceptor and
 * establish helpers build a context pair in a fixed order. The wrap, unwrap and rotate helpers
 * build or alter the tokens that one side feeds to the other.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.TestKdc;
import com.ibm.security.jgss.GSSManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Krb5ContextTest {

    private static final Oid KRB5 = Krb5MechFactory.getKrb5MechOid();

    private static final byte[] MESSAGE = "a message to protect".getBytes(StandardCharsets.UTF_8);

    /**
     * The subjects for both sides are obtained once, before any test runs.
     */
    private static Subject user;

    private static Subject service;

    @BeforeAll
    static void startKdc() throws Exception {
        TestKdc.get();
        user = TestKdc.userSubject();
        service = TestKdc.serviceSubject();
    }

    private static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /**
     * Creates the context inside the user's subject, aimed at the service name, with mutual
     * authentication requested and the given bindings set; null bindings means none.
     */
    private static GSSContext initiator(GSSManager manager, ChannelBinding bindings) throws Exception {
        return as(user, () -> {
            GSSContext context = manager.createContext(manager.createName(TestKdc.SERVICE, GSSName.NT_USER_NAME),
                    KRB5, null, GSSContext.DEFAULT_LIFETIME);
            context.requestMutualAuth(true);
            context.setChannelBinding(bindings);
            return context;
        });
    }

    private static GSSContext acceptor(GSSManager manager, ChannelBinding bindings) throws Exception {
        // A null credential asks for the default acceptor credential.
        GSSContext context = manager.createContext((GSSCredential) null);
        context.setChannelBinding(bindings);
        return context;
    }

    // The token exchange of a mutually authenticated context: initiator first, reply last.
    private static GSSContext[] establish(GSSContext initiator, GSSContext acceptor) throws Exception {
        // Mutual authentication takes three steps: the initiator's first token, the acceptor's
        // reply, and the initiator reading that reply. Without the last step the initiator would
        // stay unestablished.
        byte[] token = as(user, () -> initiator.initSecContext(new byte[0], 0, 0));
        byte[] reply = as(service, () -> acceptor.acceptSecContext(token, 0, token.length));
        as(user, () -> initiator.initSecContext(reply, 0, reply.length));
        return new GSSContext[] {initiator, acceptor};
    }

    private static GSSContext[] establish() throws Exception {
        // Both sides come from this implementation, with no channel bindings.
        GSSManager ours = new GSSManagerImpl();
        return establish(initiator(ours, null), acceptor(ours, null));
    }

    private static byte[] unwrap(GSSContext context, byte[] token, MessageProp prop) throws GSSException {
        return context.unwrap(token, 0, token.length, prop);
    }

    private static byte[] wrap(GSSContext context, boolean conf) throws GSSException {
        // Uses QOP 0 and the given confidentiality request, so conf false gives an integrity-only
        // token.
        return context.wrap(MESSAGE, 0, MESSAGE.length, new MessageProp(0, conf));
    }

    /**
     * Moves the body after the 16-byte header right by rrc bytes, wrapping around, and writes rrc
     * big-endian into bytes 6 and 7, the RRC field of a wrap token. For a 40-byte body and rrc 5,
     * body byte 38 lands at body index (38 + 5) % 40 = 3.
     */
    private static byte[] rotate(byte[] token, int rrc) {
        byte[] rotated = token.clone();
        int length = token.length - 16;
        for (int i = 0; i < length; i++) {
            rotated[16 + (i + rrc) % length] = token[16 + i];
        }
        rotated[6] = (byte) (rrc >>> 8);
        rotated[7] = (byte) rrc;
        return rotated;
    }

    @Test
    void establish_mutualAuthentication() throws Exception {
        GSSContext[] pair = establish();
        GSSContext initiator = pair[0];
        GSSContext acceptor = pair[1];
        assertTrue(initiator.isEstablished() && acceptor.isEstablished());
        assertTrue(initiator.isInitiator() && !acceptor.isInitiator());
        GSSManager manager = new GSSManagerImpl();
        // The acceptor sees the user as source and the service as target, compared with names from
        // a separate manager.
        assertTrue(acceptor.getSrcName().equals(manager.createName(TestKdc.USER, GSSName.NT_USER_NAME)));
        assertTrue(acceptor.getTargName().equals(manager.createName(TestKdc.SERVICE, GSSName.NT_USER_NAME)));
        assertTrue(initiator.getSrcName().equals(acceptor.getSrcName()));
        for (GSSContext context : pair) {
            // Every state here must be on for both sides, while delegation and anonymity, which
            // were never requested, stay off.
            assertTrue(context.getMutualAuthState() && context.getReplayDetState() && context.getSequenceDetState()
                    && context.getConfState() && context.getIntegState(), "requested states granted");
            assertFalse(context.getCredDelegState() || context.getAnonymityState());
            assertTrue(context.isProtReady() && context.isTransferable());
            assertTrue(context.getLifetime() > 0);
        }
        // a request after the first token changes nothing
        initiator.requestConf(false);
        assertTrue(initiator.getConfState());
    }

    @Test
    void establish_withoutMutualAuthenticationOrReplayDetection() throws Exception {
        GSSManager manager = new GSSManagerImpl();
        GSSContext initiator = initiator(manager, null);
        // Without mutual authentication the first token alone establishes the initiator, and the
        // acceptor returns no reply token.
        initiator.requestMutualAuth(false);
        initiator.requestReplayDet(false);
        GSSContext acceptor = acceptor(manager, null);
        byte[] token = as(user, () -> initiator.initSecContext(new byte[0], 0, 0));
        assertTrue(initiator.isEstablished());
        assertNull(as(service, () -> acceptor.acceptSecContext(token, 0, token.length)));
        assertTrue(acceptor.isEstablished() && !acceptor.getMutualAuthState() && !acceptor.getReplayDetState());
        // the acceptor numbers its tokens from the initiator's sequence number
        byte[] wrapped = wrap(acceptor, true);
        MessageProp prop = new MessageProp(0, false);
        assertArrayEquals(MESSAGE, unwrap(initiator, wrapped, prop));
        assertFalse(prop.isGapToken());
        // The same token unwrapped a second time is not flagged, because replay detection was
        // turned off.
        unwrap(initiator, wrapped, prop);
        assertFalse(prop.isDuplicateToken(), "no replay detection");
    }

    @Test
    void accept_withTheDefaultCredentialFromTheDefaultKeytab() throws Exception {
        GSSManager manager = new GSSManagerImpl();
        // False lets the acceptor credential come from outside any subject, since createCredential
        // runs here outside doAs.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        try {
            GSSContext acceptor = manager.createContext(
                    manager.createCredential(null, GSSCredential.DEFAULT_LIFETIME, KRB5, GSSCredential.ACCEPT_ONLY));
            byte[] token = as(user, () -> initiator(manager, null).initSecContext(new byte[0], 0, 0));
            acceptor.acceptSecContext(token, 0, token.length);
            assertTrue(acceptor.isEstablished());
            // The credential was requested with a null name, yet the target is the service
            // principal that the ticket names.
            assertEquals(TestKdc.SERVICE, acceptor.getTargName().toString());
        } finally {
            System.clearProperty("javax.security.auth.useSubjectCredsOnly");
        }
    }

    @Test
    void channelBindings() throws Exception {
        GSSManager manager = new GSSManagerImpl();
        // Loopback initiator address, no acceptor address, and MESSAGE as application data.
        ChannelBinding bindings = new ChannelBinding(InetAddress.getLoopbackAddress(), null, MESSAGE);
        GSSContext[] pair = establish(initiator(manager, bindings), acceptor(manager, bindings));
        assertTrue(pair[1].isEstablished());
        // none on the initiator: accepted; others: BAD_BINDINGS
        assertTrue(establish(initiator(manager, null), acceptor(manager, bindings))[1].isEstablished());
        // A single different byte as application data makes the bindings mismatch, and the
        // acceptor step inside establish throws BAD_BINDINGS.
        GSSException e = assertThrows(GSSException.class, () -> establish(initiator(manager,
                new ChannelBinding(new byte[] {1})), acceptor(manager, bindings)));
        assertEquals(GSSException.BAD_BINDINGS, e.getMajor());
    }

    @Test
    void interoperate_withTheJdkMechanism() throws Exception {
        GSSManager ours = new GSSManagerImpl();
        GSSManager jdk = GSSManager.getInstance();
        ChannelBinding bindings = new ChannelBinding(InetAddress.getLoopbackAddress(), null, MESSAGE);
        // One pair has this implementation initiating and the JDK accepting, and the other has
        // them the other way round; the same checks then run on both pairs.
        GSSContext[][] pairs = {
            establish(initiator(ours, bindings), acceptor(jdk, bindings)),
            establish(initiator(jdk, bindings), acceptor(ours, bindings)),
        };
        for (GSSContext[] pair : pairs) {
            assertTrue(pair[0].isEstablished() && pair[1].isEstablished());
            assertTrue(pair[1].getMutualAuthState() && pair[1].getConfState());
            assertEquals(TestKdc.USER, pair[1].getSrcName().toString());
            MessageProp prop = new MessageProp(0, false);
            // prop is reused, and each unwrap or verifyMIC overwrites its privacy and
            // supplementary flags.
            assertArrayEquals(MESSAGE, unwrap(pair[1], wrap(pair[0], true), prop));
            assertTrue(prop.getPrivacy());
            assertArrayEquals(MESSAGE, unwrap(pair[0], wrap(pair[1], false), prop));
            assertFalse(prop.getPrivacy());
            byte[] mic = pair[1].getMIC(MESSAGE, 0, MESSAGE.length, prop);
            pair[0].verifyMIC(mic, 0, mic.length, MESSAGE, 0, MESSAGE.length, prop);
            // Another message after the wrap and MIC traffic must carry no gap, duplicate or
            // out-of-sequence flag, so sequence numbers stay in step across both token kinds.
            assertArrayEquals(MESSAGE, unwrap(pair[1], wrap(pair[0], true), prop));
            assertFalse(prop.isGapToken() || prop.isDuplicateToken() || prop.isUnseqToken());
        }
    }

    @Test
    void protect_wrapMicStreamsTamperingAndSequence() throws Exception {
        GSSContext[] pair = establish();
        GSSContext initiator = pair[0];
        GSSContext acceptor = pair[1];
        MessageProp prop = new MessageProp(0, false);
        for (boolean conf : new boolean[] {true, false}) {
            // the body rotated right by RRC octets, as some peers send it
            byte[] token = rotate(wrap(initiator, conf), conf ? 28 : 5);
            // The acceptor must undo the rotation for both the sealed and the integrity-only
            // token.
            assertArrayEquals(MESSAGE, unwrap(acceptor, token, prop));
            assertEquals(conf, prop.getPrivacy());
            assertEquals(0, prop.getQOP());
            assertFalse(prop.isDuplicateToken() || prop.isGapToken());
            // The limit is the largest input whose token fits in 100 bytes, and one more byte must
            // overflow, so the limit is exact rather than merely conservative.
            int limit = acceptor.getWrapSizeLimit(0, conf, 100);
            assertTrue(acceptor.wrap(new byte[limit], 0, limit, new MessageProp(0, conf)).length <= 100);
            assertTrue(acceptor.wrap(new byte[limit + 1], 0, limit + 1, new MessageProp(0, conf)).length > 100);
        }
        byte[] mic = acceptor.getMIC(MESSAGE, 0, MESSAGE.length, prop);
        initiator.verifyMIC(mic, 0, mic.length, MESSAGE, 0, MESSAGE.length, prop);
        // A MIC carries no confidentiality, so privacy reads false after verifying one.
        assertFalse(prop.getPrivacy());

        // stream forms
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream forms share the sequence state with the byte-array forms, so they continue
        // the same numbering.
        acceptor.wrap(new ByteArrayInputStream(MESSAGE), out, new MessageProp(0, true));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        initiator.unwrap(new ByteArrayInputStream(out.toByteArray()), plain, prop);
        assertArrayEquals(MESSAGE, plain.toByteArray());
        out.reset();
        initiator.getMIC(new ByteArrayInputStream(MESSAGE), out, prop);
        acceptor.verifyMIC(new ByteArrayInputStream(out.toByteArray()), new ByteArrayInputStream(MESSAGE), prop);
        // a MIC token that arrives in two parts, as from a network stream
        byte[] micToken = out.toByteArray();
        // SequenceInputStream returns bytes from one part per read, so the first read yields only
        // 8 of the 16 header bytes and verifyMIC must keep reading.
        acceptor.verifyMIC(new SequenceInputStream(new ByteArrayInputStream(micToken, 0, 8),
                new ByteArrayInputStream(micToken, 8, micToken.length - 8)), new ByteArrayInputStream(MESSAGE), prop);

        // one changed byte, in the header, the body or the checksum; a MIC of another message
        for (boolean conf : new boolean[] {true, false}) {
            byte[] token = wrap(initiator, conf);
            // Byte 2 is in the header flags, byte 15 in the sequence number, byte 20 in the body
            // and the last byte in the trailing checksum; each change must give BAD_MIC.
            for (int i : new int[] {2, 15, 20, token.length - 1}) {
                byte[] changed = token.clone();
                changed[i] ^= 1;
                GSSException e = assertThrows(GSSException.class, () -> unwrap(acceptor, changed, prop));
                assertEquals(GSSException.BAD_MIC, e.getMajor(), "byte " + i);
            }
        }
        // A MIC over MESSAGE without its first byte is checked against the whole MESSAGE.
        byte[] otherMic = initiator.getMIC(MESSAGE, 1, MESSAGE.length - 1, prop);
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class,
                () -> acceptor.verifyMIC(otherMic, 0, otherMic.length, MESSAGE, 0, MESSAGE.length, prop)).getMajor());
        // a token of one's own side is refused
        byte[] own = wrap(acceptor, true);
        assertThrows(GSSException.class, () -> unwrap(acceptor, own, prop));

        // a token given twice, one skipped then given late
        byte[] first = wrap(initiator, true);
        byte[] second = wrap(initiator, true);
        byte[] third = wrap(initiator, false);
        unwrap(acceptor, first, prop);
        unwrap(acceptor, first, prop);
        assertTrue(prop.isDuplicateToken());
        // Third arrives while second is still missing, so it is flagged as a gap.
        unwrap(acceptor, third, prop);
        assertTrue(prop.isGapToken() && !prop.isDuplicateToken());
        // Second then arrives late: it is out of sequence, but it fills the gap and is not a
        // duplicate.
        unwrap(acceptor, second, prop);
        assertTrue(prop.isUnseqToken() && !prop.isGapToken());
        // The acceptor's MIC was already verified by the initiator earlier, so verifying it again
        // is flagged as a duplicate even after many later tokens.
        initiator.verifyMIC(mic, 0, mic.length, MESSAGE, 0, MESSAGE.length, prop);
        assertTrue(prop.isDuplicateToken());
    }

    @Test
    void replay_sameFirstTokenTwice() throws Exception {
        GSSManager manager = new GSSManagerImpl();
        // first tokens made back to back, many within one millisecond: each one's replay is refused
        byte[][] tokens = new byte[40][];
        for (int i = 0; i < tokens.length; i++) {
            GSSContext initiator = initiator(manager, null);
            tokens[i] = as(user, () -> initiator.initSecContext(new byte[0], 0, 0));
        }
        // Each first token is accepted once, each by a fresh acceptor.
        for (byte[] token : tokens) {
            as(service, () -> acceptor(manager, null).acceptSecContext(token, 0, token.length));
        }
        // The replay record outlives every single acceptor context, so further fresh acceptors
        // refuse each token with DUPLICATE_TOKEN.
        for (byte[] token : tokens) {
            GSSException e = assertThrows(GSSException.class,
                    () -> as(service, () -> acceptor(manager, null).acceptSecContext(token, 0, token.length)));
            assertEquals(GSSException.DUPLICATE_TOKEN, e.getMajor());
        }
    }

    @Test
    void exportAndImport() throws Exception {
        GSSManager manager = new GSSManagerImpl();
        GSSContext[] pair = establish();
        GSSContext initiator = pair[0];
        MessageProp prop = new MessageProp(0, false);
        byte[] before = wrap(initiator, true);
        unwrap(pair[1], before, prop);
        // Exporting leaves the original context unusable, so wrap then fails with NO_CONTEXT.
        byte[] exported = pair[1].export();
        assertEquals(GSSException.NO_CONTEXT, assertThrows(GSSException.class, () -> wrap(pair[1], true)).getMajor());

        // The imported context keeps the acceptor's incoming sequence state: the next token
        // arrives in order, and before, received prior to export, is a duplicate.
        GSSContext imported = manager.createContext(exported);
        assertTrue(imported.isEstablished() && !imported.isInitiator());
        assertEquals(TestKdc.USER, imported.getSrcName().toString());
        assertTrue(imported.getMutualAuthState() && imported.getConfState() && imported.getLifetime() > 0);
        assertArrayEquals(MESSAGE, unwrap(imported, wrap(initiator, true), prop));
        assertFalse(prop.isGapToken() || prop.isDuplicateToken());
        unwrap(imported, before, prop);
        assertTrue(prop.isDuplicateToken());
        // Tokens wrapped by the imported context continue the acceptor's outgoing numbering, so
        // the initiator sees no gap.
        assertArrayEquals(MESSAGE, unwrap(initiator, wrap(imported, true), prop));
        assertFalse(prop.isGapToken() || prop.isDuplicateToken());
    }
}
