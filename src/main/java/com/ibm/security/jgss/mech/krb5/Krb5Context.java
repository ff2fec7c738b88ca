/*
 * Runs one side of a Kerberos V5 GSS-API context and, once established, makes and checks
 * per-message tokens. An initiator's first initSecContext builds an AP-REQ from a service ticket
 * with a fresh subkey, a random sequence number and a checksum carrying channel bindings and
 * requested flags. With mutual authentication it then waits in IN_PROGRESS for the AP-REP;
 * otherwise it is established at once. An acceptor's single acceptSecContext checks the ticket,
 * names, clock skew, the shared ReplayCache and bindings, then adopts the flags and answers with
 * an AP-REP when mutual authentication was asked. wrap, getMIC and their checks then use tokenKey,
 * mySeqNumber and peerNumbers; export serialises that state and deletes the context.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSContextImpl;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;

import javax.security.auth.kerberos.KerberosTicket;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.ap.ApOption;
import org.apache.kerby.kerberos.kerb.type.ap.ApOptions;
import org.apache.kerby.kerberos.kerb.type.ap.ApRep;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.ap.Authenticator;
import org.apache.kerby.kerberos.kerb.type.ap.EncAPRepPart;
import org.apache.kerby.kerberos.kerb.type.base.CheckSum;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context of the Kerberos V5 mechanism (RFC 4121).
 */
class Krb5Context implements GSSContextSpi {

    /**
     * States move NEW to IN_PROGRESS (initiator awaiting the AP-REP) to ESTABLISHED, and to
     * DELETED after dispose or export.
     */
    private static final int NEW = 0;

    private static final int IN_PROGRESS = 1;

    static final int ESTABLISHED = 2;

    private static final int DELETED = 3;

    /** The context flags of the checksum of RFC 4121 section 4.1.1.1. */
    private static final int DELEG_FLAG = 1;

    private static final int MUTUAL_FLAG = 2;

    private static final int REPLAY_FLAG = 4;

    private static final int SEQUENCE_FLAG = 8;

    private static final int CONF_FLAG = 16;

    private static final int INTEG_FLAG = 32;

    private static final int GSS_CHECKSUM_TYPE = 0x8003;

    /**
     * Two-byte identifiers placed before the DER of the AP-REQ and the AP-REP; readApReq and
     * readApRep reject tokens without them.
     */
    private static final byte[] AP_REQ_ID = {0x01, 0x00};

    private static final byte[] AP_REP_ID = {0x02, 0x00};

    private static final SecureRandom RANDOM = new SecureRandom();

    private final boolean initiator;

    private int state = NEW;

    // requested until the context is established, then granted
    private int flags;

    /**
     * Requested lifetime in seconds; zero or INDEFINITE_LIFETIME leaves the ticket's end time
     * alone.
     */
    private int lifetime;

    // when the context expires (ms), once established
    private long endTime;

    /**
     * The initiator hashes these bindings into its checksum; the acceptor compares that hash with
     * its own.
     */
    private ChannelBinding channelBinding;

    private KerberosGssName srcName;

    private KerberosGssName targName;

    private Krb5TicketHolder initiatorCred;

    private Krb5AcceptCredential acceptorCred;

    private EncryptionKey sessionKey;

    private EncryptionKey initiatorSubkey;

    private EncryptionKey acceptorSubkey;

    /**
     * Next sequence number this side sends; nextSeqNumber hands it out and advances it.
     */
    private long mySeqNumber;

    /**
     * Checks incoming sequence numbers; it exists only once the context is established.
     */
    private TokenNumber peerNumbers;

    // the initiator's authenticator time, which the AP-REP must return
    private long ctime;

    /**
     * Microseconds part of the authenticator time; with ctime it must come back unchanged in the
     * AP-REP.
     */
    private int cusec;

    /** An initiator's context for a peer. */
    Krb5Context(GSSCaller caller, KerberosGssName peer, Krb5TicketHolder myCred, int lifetime) throws GSSException {
        this.initiator = true;
        this.targName = peer;
        this.initiatorCred = myCred;
        this.lifetime = lifetime;
        // Every context flag but delegation is requested by default.
        this.flags = MUTUAL_FLAG | REPLAY_FLAG | SEQUENCE_FLAG | CONF_FLAG | INTEG_FLAG;
    }

    /** An acceptor's context. */
    Krb5Context(GSSCaller caller, Krb5AcceptCredential myCred) throws GSSException {
        this.initiator = false;
        // An acceptor starts with no flags; readApReq takes them from the initiator's checksum.
        this.acceptorCred = myCred;
    }

    /** A context brought back from what export() wrote. */
    Krb5Context(GSSCaller caller, byte[] exportedContext) throws GSSException {
        try {
            // Fields are read in exactly the order export writes them. A stream that ends early
            // throws EOFException, reported as DEFECTIVE_TOKEN. The bindings, credentials and
            // lifetime stay unset.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(exportedContext));
            initiator = in.readBoolean();
            flags = in.readInt();
            endTime = in.readLong();
            srcName = new KerberosGssName(new PrincipalName(in.readUTF()));
            targName = new KerberosGssName(new PrincipalName(in.readUTF()));
            sessionKey = readKey(in);
            initiatorSubkey = readKey(in);
            acceptorSubkey = readKey(in);
            mySeqNumber = in.readLong();
            peerNumbers = TokenNumber.readFrom(in);
        } catch (IOException | com.ibm.security.krb5.KrbException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "bad exported context: " + e);
        }
        state = ESTABLISHED;
    }

    public Provider getProvider() {
        return Krb5MechFactory.getKrb5Provider();
    }

    public void requestLifetime(int lifetime) throws GSSException {
        // Once the first token is made, a new lifetime request has no effect.
        if (initiator && state == NEW) {
            this.lifetime = lifetime;
        }
    }

    public void requestMutualAuth(boolean state) throws GSSException {
        request(MUTUAL_FLAG, state);
    }

    public void requestReplayDet(boolean state) throws GSSException {
        request(REPLAY_FLAG, state);
    }

    public void requestSequenceDet(boolean state) throws GSSException {
        request(SEQUENCE_FLAG, state);
    }

    public void requestCredDeleg(boolean state) throws GSSException {
        request(DELEG_FLAG, state);
    }

    public void requestAnonymity(boolean state) throws GSSException {
        // not supported: anonymity is never requested
    }

    public void requestConf(boolean state) throws GSSException {
        request(CONF_FLAG, state);
    }

    public void requestInteg(boolean state) throws GSSException {
        request(INTEG_FLAG, state);
    }

    // A request of the initiator before its first token; ignored otherwise.
    private void request(int flag, boolean on) {
        if (initiator && state == NEW) {
            // Sets or clears one bit; for example, requestConf(false) on the default flags leaves
            // mutual, replay, sequence and integrity.
            flags = on ? flags | flag : flags & ~flag;
        }
    }

    public void setChannelBinding(ChannelBinding channelBinding) throws GSSException {
        this.channelBinding = channelBinding;
    }

    public boolean getCredDelegState() {
        return (flags & DELEG_FLAG) != 0;
    }

    public boolean getMutualAuthState() {
        return (flags & MUTUAL_FLAG) != 0;
    }

    public boolean getReplayDetState() {
        return (flags & REPLAY_FLAG) != 0;
    }

    public boolean getSequenceDetState() {
        return (flags & SEQUENCE_FLAG) != 0;
    }

    public boolean getAnonymityState() {
        return false;
    }

    public boolean getConfState() {
        return (flags & CONF_FLAG) != 0;
    }

    public boolean getIntegState() {
        return (flags & INTEG_FLAG) != 0;
    }

    public boolean isTransferable() throws GSSException {
        return state == ESTABLISHED;
    }

    public boolean isProtReady() {
        return state == ESTABLISHED;
    }

    public boolean isInitiator() {
        return initiator;
    }

    public boolean isEstablished() {
        return state == ESTABLISHED;
    }

    public int getLifetime() {
        if (state == ESTABLISHED) {
            // Remaining whole seconds, clamped to 0 and Integer.MAX_VALUE; 90,500 ms left gives
            // 90, and a passed end time gives 0.
            return (int) Math.max(0, Math.min(Integer.MAX_VALUE, (endTime - System.currentTimeMillis()) / 1000));
        }
        return state == NEW && initiator ? lifetime : 0;
    }

    public GSSNameSpi getSrcName() throws GSSException {
        // Before the AP-REQ is made, an initiator reports the name of its credential.
        return initiator && srcName == null && initiatorCred != null ? initiatorCred.getName() : srcName;
    }

    public GSSNameSpi getTargName() throws GSSException {
        return targName;
    }

    public Oid getMech() throws GSSException {
        return Krb5MechFactory.getKrb5MechOid();
    }

    public GSSCredentialSpi getDelegCred() throws GSSException {
        return null;
    }

    public byte[] initSecContext(InputStream inToken, int tokenLength) throws GSSException {
        if (!initiator) {
            throw new GSSException(GSSException.FAILURE, 0, "not an initiator");
        }
        if (state == NEW) {
            return makeApReq();
        }
        // Only the IN_PROGRESS state expects a token, namely the AP-REP; an established or deleted
        // context refuses.
        if (state != IN_PROGRESS) {
            throw new GSSException(GSSException.NO_CONTEXT, 0, "no token expected");
        }
        // makeApReq returns its token unframed, while the AP-REP arrives framed and is unframed
        // here before parsing.
        byte[] apRep = GSSContextImpl.unframeToken(getMech(), readToken(inToken, tokenLength));
        readApRep(apRep);
        return null;
    }

    public byte[] acceptSecContext(InputStream inToken, int tokenLength) throws GSSException {
        // An acceptor takes one token only; any later call fails.
        if (initiator || state != NEW) {
            throw new GSSException(GSSException.FAILURE, 0, "no token expected");
        }
        return readApReq(readToken(inToken, tokenLength));
    }

    private static byte[] readToken(InputStream in, int length) throws GSSException {
        try {
            // A positive length reads at most that many bytes; zero or negative reads to the end
            // of the stream.
            return length > 0 ? in.readNBytes(length) : in.readAllBytes();
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    // TOK_ID 01 00 and the AP-REQ, whose authenticator carries a subkey, a sequence number and
    // the checksum of RFC 4121 section 4.1.1.
    private byte[] makeApReq() throws GSSException {
        KerberosTicket serviceTicket = initiatorCred.getServiceTicket(targName);
        Credentials creds;
        try {
            creds = new Credentials(serviceTicket);
        } catch (com.ibm.security.krb5.KrbException e) {
            throw new GSSException(GSSException.NO_CRED, 0, e.getMessage());
        }
        // Delegation is always cleared, so the checksum never offers it and getCredDelegState
        // reports false afterwards.
        flags &= ~DELEG_FLAG;
        sessionKey = creds.getSessionKey();
        initiatorSubkey = newSubkey(sessionKey.getEType());
        // Keeps the low 30 bits, so the number is between 0 and 1,073,741,823 and survives the
        // cast to int below; nextInt of -1 gives 1,073,741,823.
        mySeqNumber = RANDOM.nextInt() & 0x3FFFFFFF;
        Instant now = Instant.now();
        // ctime keeps whole seconds in milliseconds and cusec the microseconds; 12.345678901 s
        // gives ctime 12,000 and cusec 345,678, which readApRep compares exactly.
        ctime = now.getEpochSecond() * 1000;
        cusec = now.getNano() / 1000;
        PrincipalName client = creds.getClient();
        Authenticator authenticator = new Authenticator();
        authenticator.setCname(client.toKerbyName());
        authenticator.setCrealm(client.getRealm());
        authenticator.setCtime(new KerberosTime(ctime));
        authenticator.setCusec(cusec);
        authenticator.setSubKey(initiatorSubkey.toKerbyKey());
        authenticator.setSeqNumber((int) mySeqNumber);
        authenticator.setCksum(new GssChecksum(checksumValue()));
        ApReq apReq = new ApReq();
        // The ticket's AP options ask for a reply exactly when mutual authentication is still
        // requested.
        apReq.setApOptions(new ApOptions(getMutualAuthState() ? ApOption.MUTUAL_REQUIRED.getValue() : 0));
        apReq.setTicket(creds.getTicket());
        byte[] token;
        try {
            // The authenticator is encrypted with the session key under the AP-REQ authenticator
            // key usage, which readApReq uses to decrypt it.
            apReq.setEncryptedAuthenticator(EncryptionHandler.encrypt(authenticator.encode(),
                    sessionKey.toKerbyKey(), KeyUsage.AP_REQ_AUTH));
            token = MessageToken.concat(AP_REQ_ID, apReq.encode());
        } catch (KrbException | IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.getMessage());
        }
        srcName = new KerberosGssName(client);
        // A ticket with no end time never expires unless a lifetime is requested.
        endTime = creds.getEndTime() == null ? Long.MAX_VALUE : creds.getEndTime().getTime();
        if (lifetime > 0 && lifetime < GSSContext.INDEFINITE_LIFETIME) {
            // Lifetime is in seconds; 3600 caps the end at now plus 3,600,000 ms or the ticket's
            // end, whichever is sooner.
            endTime = Math.min(endTime, now.toEpochMilli() + lifetime * 1000L);
        }
        if (getMutualAuthState()) {
            state = IN_PROGRESS;
        } else {
            // Without an AP-REP, the acceptor adopts the initiator's starting number as its own,
            // so incoming numbers are expected from that same value.
            peerNumbers = new TokenNumber(mySeqNumber, getReplayDetState(), getSequenceDetState());
            state = ESTABLISHED;
        }
        return token;
    }

    // Lgth (16), Bnd and the flags, little-endian.
    private byte[] checksumValue() throws GSSException {
        // 24 bytes: Lgth (4 bytes, value 16), Bnd (16 bytes) and the flags (4 bytes). Without
        // bindings, Bnd stays all zero.
        byte[] value = new byte[24];
        value[0] = 16;
        if (channelBinding != null) {
            System.arraycopy(bindingsHash(channelBinding), 0, value, 4, 16);
        }
        // All flag bits fit in the low byte, and little-endian order puts that byte first.
        value[20] = (byte) flags;
        return value;
    }

    // The MD5 of the channel bindings, RFC 4121 section 4.1.1.2.
    private static byte[] bindingsHash(ChannelBinding binding) throws GSSException {
        // Initiator address, acceptor address, then application data, each with a four-byte
        // little-endian length, as the MD5 input.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAddress(out, binding.getInitiatorAddress());
        writeAddress(out, binding.getAcceptorAddress());
        byte[] data = binding.getApplicationData();
        writeData(out, data == null ? new byte[0] : data);
        try {
            return MessageDigest.getInstance("MD5").digest(out.toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    private static void writeAddress(ByteArrayOutputStream out, InetAddress address) {
        // IPv4 maps to 2, IPv6 to 24, anything else to 255; a null address takes 255 with empty
        // data.
        int type = address instanceof Inet4Address ? 2 : address instanceof Inet6Address ? 24 : 255;
        writeInt(out, type);
        writeData(out, address == null ? new byte[0] : address.getAddress());
    }

    private static void writeData(ByteArrayOutputStream out, byte[] data) {
        writeInt(out, data.length);
        out.write(data, 0, data.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: write(int) keeps the low eight bits, so 16 becomes 10 00 00 00.
            out.write(value >>> (8 * i));
        }
    }

    // The AP-REP, framed by the acceptor: its time must be the authenticator's.
    private void readApRep(byte[] token) throws GSSException {
        if (token.length < 2 || token[0] != AP_REP_ID[0] || token[1] != AP_REP_ID[1]) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "not an AP-REP");
        }
        EncAPRepPart part;
        try {
            ApRep apRep = KrbCodec.decode(Arrays.copyOfRange(token, 2, token.length), ApRep.class);
            // Decrypted with the session key under the AP-REP key usage; a wrong key or garbled
            // data becomes DEFECTIVE_TOKEN.
            part = KrbCodec.decode(EncryptionHandler.decrypt(apRep.getEncryptedEncPart(), sessionKey.toKerbyKey(),
                    KeyUsage.AP_REP_ENCPART), EncAPRepPart.class);
        } catch (KrbException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.getMessage());
        }
        // The reply must echo the exact ctime and cusec of this initiator's authenticator.
        if (part.getCtime() == null || part.getCtime().getTime() != ctime || part.getCusec() != cusec) {
            throw new GSSException(GSSException.FAILURE, KrbErrorCode.KRB_AP_ERR_MUT_FAIL.getValue(),
                    "mutual authentication failed");
        }
        if (part.getSubkey() != null) {
            // Once set, the acceptor's subkey is preferred by tokenKey and flagged by tokenFlags.
            acceptorSubkey = new EncryptionKey(part.getSubkey());
        }
        // The acceptor's sequence number, read as unsigned, seeds the incoming checks.
        peerNumbers = new TokenNumber(part.getSeqNumber() & 0xFFFFFFFFL, getReplayDetState(),
                getSequenceDetState());
        state = ESTABLISHED;
    }

    // TOK_ID 01 00 and the AP-REQ: the ticket, the authenticator, its time and replay, the
    // checksum; the AP-REP framed when mutual authentication is asked, else null.
    private byte[] readApReq(byte[] token) throws GSSException {
        if (token.length < 2 || token[0] != AP_REQ_ID[0] || token[1] != AP_REQ_ID[1]) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "not an AP-REQ");
        }
        EncTicketPart ticketPart;
        Authenticator authenticator;
        PrincipalName server;
        try {
            ApReq apReq = KrbCodec.decode(Arrays.copyOfRange(token, 2, token.length), ApReq.class);
            Ticket ticket = apReq.getTicket();
            // The server name with its realm chooses the service key and the replay cache.
            server = new PrincipalName(ticket.getSname());
            server.setRealm(ticket.getRealm());
            EncryptedData encPart = ticket.getEncryptedEncPart();
            // serviceKey picks the key matching the ticket's encryption type, and the ticket part
            // yields the session key that decrypts the authenticator.
            ticketPart = KrbCodec.decode(EncryptionHandler.decrypt(encPart,
                    serviceKey(acceptorCred.getKeys(server), encPart).toKerbyKey(), KeyUsage.KDC_REP_TICKET),
                    EncTicketPart.class);
            sessionKey = new EncryptionKey(ticketPart.getKey());
            authenticator = KrbCodec.decode(EncryptionHandler.decrypt(apReq.getEncryptedAuthenticator(),
                    sessionKey.toKerbyKey(), KeyUsage.AP_REQ_AUTH), Authenticator.class);
        } catch (KrbException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.getMessage());
        }
        PrincipalName client = new PrincipalName(ticketPart.getCname());
        client.setRealm(ticketPart.getCrealm());
        PrincipalName authClient = new PrincipalName(authenticator.getCname());
        authClient.setRealm(authenticator.getCrealm());
        // The ticket's client must be the one the authenticator names, realm included.
        if (!client.equals(authClient)) {
            throw new GSSException(GSSException.FAILURE, KrbErrorCode.KRB_AP_ERR_BADMATCH.getValue(),
                    "the ticket and the authenticator name other clients");
        }
        long now = System.currentTimeMillis();
        long skew = ReplayCache.clockSkew * 1000L;
        // clockSkew is in seconds; at 300 the allowed difference is 300,000 ms, so an
        // authenticator 301 s off fails.
        if (authenticator.getCtime() == null || Math.abs(authenticator.getCtime().getTime() - now) > skew) {
            throw new GSSException(GSSException.FAILURE, KrbErrorCode.KRB_AP_ERR_SKEW.getValue(),
                    "clock skew too great");
        }
        // A ticket may have ended up to the skew before now and still be taken.
        if (ticketPart.getEndTime().getTime() < now - skew) {
            throw new GSSException(GSSException.CREDENTIALS_EXPIRED, KrbErrorCode.KRB_AP_ERR_TKT_EXPIRED.getValue(),
                    "ticket expired");
        }
        // Without a start time, the ticket counts from its auth time.
        KerberosTime startTime = ticketPart.getStartTime() != null ? ticketPart.getStartTime()
                : ticketPart.getAuthTime();
        if (startTime != null && startTime.getTime() > now + skew) {
            throw new GSSException(GSSException.FAILURE, KrbErrorCode.KRB_AP_ERR_TKT_NYV.getValue(),
                    "ticket not yet valid");
        }
        // The same class lock CacheCleaner takes, so a cache's buckets are not cleared during a
        // check; each server name has its own cache.
        synchronized (ReplayCache.class) {
            ReplayCache cache = ReplayCache.getCache(server.toString());
            cache.setCurrentTime(new com.ibm.security.krb5.internal.KerberosTime(now));
            if (cache.checkReplay(new com.ibm.security.krb5.internal.Authenticator(authenticator))) {
                throw new GSSException(GSSException.DUPLICATE_TOKEN, KrbErrorCode.KRB_AP_ERR_REPEAT.getValue(),
                        "request is a replay");
            }
        }
        byte[] checksum = gssChecksum(authenticator.getCksum());
        if (channelBinding != null) {
            byte[] bnd = Arrays.copyOfRange(checksum, 4, 20);
            // A Bnd of sixteen zero bytes, as the initiator writes without bindings, is let
            // through; any other value must match this side's hash.
            if (!Arrays.equals(bnd, new byte[16]) && !Arrays.equals(bnd, bindingsHash(channelBinding))) {
                throw new GSSException(GSSException.BAD_BINDINGS);
            }
        }
        // Granted flags come only from byte 20 of the checksum, keeping mutual, replay, sequence,
        // confidentiality and integrity; 0x3F yields 0x3E, so delegation is never granted.
        flags = checksum[20] & (MUTUAL_FLAG | REPLAY_FLAG | SEQUENCE_FLAG | CONF_FLAG | INTEG_FLAG);
        if (authenticator.getSubKey() != null) {
            initiatorSubkey = new EncryptionKey(authenticator.getSubKey());
        }
        // Read as unsigned, so -1 becomes 4,294,967,295.
        long peerSeqNumber = authenticator.getSeqNumber() & 0xFFFFFFFFL;
        srcName = new KerberosGssName(client);
        targName = new KerberosGssName(server);
        // The ticket's end time alone bounds an acceptor's context.
        endTime = ticketPart.getEndTime().getTime();
        byte[] reply = null;
        if (getMutualAuthState()) {
            // The new acceptor subkey has the encryption type of the initiator's subkey, or of the
            // session key when there is none.
            acceptorSubkey = newSubkey((initiatorSubkey != null ? initiatorSubkey : sessionKey).getEType());
            mySeqNumber = RANDOM.nextInt() & 0x3FFFFFFF;
            EncAPRepPart part = new EncAPRepPart();
            // Echoes the authenticator's time, which the initiator checks in readApRep.
            part.setCtime(authenticator.getCtime());
            part.setCusec(authenticator.getCusec());
            part.setSubkey(acceptorSubkey.toKerbyKey());
            part.setSeqNumber((int) mySeqNumber);
            ApRep apRep = new ApRep();
            try {
                apRep.setEncryptedEncPart(EncryptionHandler.encrypt(part.encode(), sessionKey.toKerbyKey(),
                        KeyUsage.AP_REP_ENCPART));
                reply = GSSContextImpl.frameToken(getMech(), MessageToken.concat(AP_REP_ID, apRep.encode()));
            } catch (KrbException | IOException e) {
                throw new GSSException(GSSException.FAILURE, 0, e.getMessage());
            }
        } else {
            // Without an AP-REP, the acceptor numbers its own tokens from the initiator's starting
            // number.
            mySeqNumber = peerSeqNumber;
        }
        peerNumbers = new TokenNumber(peerSeqNumber, getReplayDetState(), getSequenceDetState());
        state = ESTABLISHED;
        return reply;
    }

    // The key of a ticket's encryption type (and version, where more than one has it).
    private static EncryptionKey serviceKey(EncryptionKey[] keys, EncryptedData encPart) throws GSSException {
        EncryptionKey found = null;
        // The first key of the ticket's type is kept unless a later one also matches its key
        // version. With type 18 keys of versions 2 and 3 and a ticket of version 3, the second is
        // used.
        for (EncryptionKey key : keys == null ? new EncryptionKey[0] : keys) {
            if (key.getEType() == encPart.getEType().getValue() && (found == null
                    || key.getKeyVersionNumber() != null && key.getKeyVersionNumber() == encPart.getKvno())) {
                found = key;
            }
        }
        if (found == null) {
            throw new GSSException(GSSException.NO_CRED, KrbErrorCode.KRB_AP_ERR_NOKEY.getValue(),
                    "no key for encryption type " + encPart.getEType());
        }
        return found;
    }

    // The value of the checksum of RFC 4121 section 4.1.1, at least Lgth, Bnd and the flags.
    private static byte[] gssChecksum(CheckSum checksum) throws GSSException {
        GssChecksum gss = new GssChecksum();
        try {
            if (checksum != null) {
                // The checksum is re-encoded and decoded as GssChecksum so that its type and value
                // can be read.
                KrbCodec.decode(checksum.encode(), gss);
            }
        } catch (KrbException | IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.getMessage());
        }
        byte[] value = gss.getChecksum();
        // The value needs type 0x8003, at least 24 bytes, and Lgth equal to 16 in little-endian
        // order.
        if (checksum == null || gss.type() != GSS_CHECKSUM_TYPE || value == null || value.length < 24
                || value[0] != 16 || value[1] != 0 || value[2] != 0 || value[3] != 0) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "no checksum of type 0x8003");
        }
        return value;
    }

    private static EncryptionKey newSubkey(int etype) throws GSSException {
        try {
            // A random key of the given encryption type.
            return new EncryptionKey(EncryptionHandler.random2Key(EncryptionType.fromValue(etype)));
        } catch (KrbException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.getMessage());
        }
    }

    /** The checksum of type 0x8003, which Kerby's CheckSumType does not name. */
    private static final class GssChecksum extends CheckSum {

        /**
         * Empty instance that gssChecksum fills by decoding.
         */
        GssChecksum() {
        }

        GssChecksum(byte[] value) {
            setFieldAsInt(CheckSumField.CKSUM_TYPE, GSS_CHECKSUM_TYPE);
            setChecksum(value);
        }

        int type() {
            Integer type = getFieldAsInteger(CheckSumField.CKSUM_TYPE);
            // A missing type reads as 0 and so fails the type check.
            return type == null ? 0 : type;
        }
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        checkEstablished();
        org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler handler = MessageToken.handler(tokenKey());
        // Subtracts the header and checksum from the limit. With a confidential wrap, the room is
        // rounded down to the padding size, and the confounder and a second header copy are
        // subtracted. If the header took 16 bytes, the checksum 12 and the confounder 16, with no
        // padding, 1000 gives 972, then 940.
        int room = maxTokenSize - MessageToken.HEADER_LENGTH - handler.checksumSize();
        if (confReq && getConfState()) {
            int pad = Math.max(1, handler.paddingSize());
            room = room / pad * pad - handler.confounderSize() - MessageToken.HEADER_LENGTH;
        }
        return Math.max(0, room);
    }

    public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        byte[] message = readToken(inStream, 0);
        write(outStream, wrap(message, 0, message.length, msgProp));
    }

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        // Sealed only when the context has confidentiality and the caller, if it passed a
        // MessageProp, asks for privacy; msgProp then reports what was done.
        boolean conf = getConfState() && (msgProp == null || msgProp.getPrivacy());
        byte[] token = MessageToken.makeWrap(tokenKey(), initiator ? MessageToken.INITIATOR_SEAL
                : MessageToken.ACCEPTOR_SEAL, tokenFlags(), nextSeqNumber(), conf, inBuf, offset, len);
        if (msgProp != null) {
            msgProp.setPrivacy(conf);
            msgProp.setQOP(0);
        }
        return token;
    }

    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        checkEstablished();
        // Without a MessageProp, a fresh one collects the results; incoming sequence numbers are
        // checked against peerNumbers.
        write(outStream, new StreamUnwrapper(state, inStream, msgProp == null ? new MessageProp(true) : msgProp,
                initiator ? MessageToken.ACCEPTOR_SEAL : MessageToken.INITIATOR_SEAL, initiator, tokenKey(),
                peerNumbers).unwrap().data);
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        unwrap(new ByteArrayInputStream(inBuf, offset, len), out, msgProp);
        return out.toByteArray();
    }

    public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        byte[] message = readToken(inStream, 0);
        write(outStream, getMIC(message, 0, message.length, msgProp));
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        if (msgProp != null) {
            msgProp.setPrivacy(false);
            msgProp.setQOP(0);
        }
        return MessageToken.makeMic(tokenKey(), initiator ? MessageToken.INITIATOR_SIGN
                : MessageToken.ACCEPTOR_SIGN, tokenFlags(), nextSeqNumber(), inMsg, offset, len);
    }

    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
        checkEstablished();
        if (msgProp == null) {
            // A caller without a MessageProp gets a fresh one so the sequence check has somewhere
            // to report.
            msgProp = new MessageProp(false);
        }
        InputGssToken token = new InputGssToken(state, MessageToken.MIC_ID, tokStream, msgProp,
                initiator ? MessageToken.ACCEPTOR_SIGN : MessageToken.INITIATOR_SIGN, initiator, tokenKey());
        UnwrappedToken mic = token.readToken();
        byte[] message = readToken(msgStream, 0);
        token.verify(mic, message, 0, message.length);
        // Only after the MIC verifies is its sequence number checked, so a token that fails
        // verification is not recorded as seen.
        peerNumbers.check(mic.seqNumber, msgProp);
    }

    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
            MessageProp msgProp) throws GSSException {
        verifyMIC(new ByteArrayInputStream(inTok, tokOffset, tokLen),
                new ByteArrayInputStream(inMsg, msgOffset, msgLen), msgProp);
    }

    private void checkEstablished() throws GSSException {
        if (state != ESTABLISHED) {
            throw new GSSException(GSSException.NO_CONTEXT);
        }
    }

    // The acceptor's subkey, else the initiator's, else the session key.
    private EncryptionKey tokenKey() {
        // Once the acceptor sends a subkey, both sides use it; otherwise the initiator's subkey,
        // and the session key only when neither exists.
        return acceptorSubkey != null ? acceptorSubkey : initiatorSubkey != null ? initiatorSubkey : sessionKey;
    }

    private int tokenFlags() {
        return (initiator ? 0 : MessageToken.SENT_BY_ACCEPTOR)
                | (acceptorSubkey != null ? MessageToken.ACCEPTOR_SUBKEY : 0);
    }

    /**
     * Synchronized so concurrent tokens each get a distinct number.
     */
    private synchronized long nextSeqNumber() {
        return mySeqNumber++;
    }

    private static void write(OutputStream out, byte[] data) throws GSSException {
        try {
            out.write(data);
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /**
     * The established context: its role, flags, end time, names, keys and sequence numbers.
     * This context is deleted.
     */
    public byte[] export() throws GSSException {
        checkEstablished();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(initiator);
            out.writeInt(flags);
            out.writeLong(endTime);
            // Names go out as strings, and the importing constructor parses them back into
            // principal names.
            out.writeUTF(srcName.toString());
            out.writeUTF(targName.toString());
            writeKey(out, sessionKey);
            writeKey(out, initiatorSubkey);
            writeKey(out, acceptorSubkey);
            out.writeLong(mySeqNumber);
            peerNumbers.writeTo(out);
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
        // Exporting ends this context: it becomes DELETED, so later calls fail with NO_CONTEXT.
        dispose();
        return bytes.toByteArray();
    }

    private static void writeKey(DataOutputStream out, EncryptionKey key) throws IOException {
        // A presence flag precedes each key so a missing subkey reads back as null.
        out.writeBoolean(key != null);
        if (key != null) {
            out.writeInt(key.getEType());
            byte[] keyBytes = key.getBytes();
            out.writeInt(keyBytes.length);
            out.write(keyBytes);
        }
    }

    private static EncryptionKey readKey(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        int etype = in.readInt();
        // The type, then the length, then exactly that many key bytes; a short stream throws
        // EOFException.
        byte[] keyBytes = new byte[in.readInt()];
        in.readFully(keyBytes);
        return new EncryptionKey(keyBytes, etype, null);
    }

    public void dispose() throws GSSException {
        // Later per-message calls fail in checkEstablished; the names stay readable.
        state = DELETED;
        sessionKey = null;
        initiatorSubkey = null;
        acceptorSubkey = null;
        initiatorCred = null;
        acceptorCred = null;
        peerNumbers = null;
    }
}
