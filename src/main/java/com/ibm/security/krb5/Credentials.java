/*
 * Holds either a ticket with its session key, server, flags, times and addresses, or a principal
 * with its keys. Ticket credentials come from a decrypted KDC reply part (through Kerby's
 * KrbTicket), from an entry of an MIT ticket cache, or from a javax KerberosTicket. They convert
 * back into a KerberosTicket, or into a Kerby TgtTicket when they serve as the TGT of a TGS
 * exchange. acquireTGTFromCache finds a TGT in a cache file, and acquireServiceCreds and renew
 * send it to the KDC through the client that Config makes. Flags are kept packed in one int in
 * both directions.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.apache.kerby.KOptions;
import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.ccache.Credential;
import org.apache.kerby.kerberos.kerb.ccache.CredentialCache;
import org.apache.kerby.kerberos.kerb.client.KrbKdcOption;
import org.apache.kerby.kerberos.kerb.client.KrbOption;
import org.apache.kerby.kerberos.kerb.type.base.HostAddress;
import org.apache.kerby.kerberos.kerb.type.base.HostAddresses;
import org.apache.kerby.kerberos.kerb.type.kdc.EncAsRepPart;
import org.apache.kerby.kerberos.kerb.type.kdc.EncKdcRepPart;
import org.apache.kerby.kerberos.kerb.type.ticket.KrbTicket;
import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.apache.kerby.kerberos.kerb.type.ticket.TicketFlag;
import org.apache.kerby.kerberos.kerb.type.ticket.TicketFlags;

/**
 * Kerberos credentials: a ticket with its session key, times and flags, or a principal's own
 * keys.
 */
public class Credentials {

    /**
     * For key credentials this is the principal that owns the keys; for a ticket it is the
     * ticket's client.
     */
    private final PrincipalName client;

    /**
     * Null for key credentials, which set only client and serviceKeys; isTGT allows for that.
     */
    private PrincipalName server;

    private Ticket ticket;

    private EncryptionKey sessionKey;

    /**
     * Ticket flags packed so that RFC 4120 flag number i is bit 31 - i; renewable, flag 8, is 1 <<
     * 23 = 0x00800000.
     */
    private int flags;

    private Date authTime;

    private Date startTime;

    private Date endTime;

    private Date renewTill;

    private InetAddress[] clientAddresses;

    /**
     * Set by the key constructors or by setServiceKeys; no ticket constructor sets it.
     */
    private EncryptionKey[] serviceKeys;

    public Credentials(PrincipalName principal, EncryptionKey key) {
        // A single key is held as a one-element array.
        this(principal, new EncryptionKey[] {key});
    }

    public Credentials(PrincipalName principal, EncryptionKey[] keys) {
        client = principal;
        serviceKeys = keys;
    }

    /**
     * The core ticket constructor: the server name and its realm come as separate fields of the
     * part and are joined here, and each time goes through date().
     */
    Credentials(PrincipalName client, Ticket ticket, EncKdcRepPart part) {
        this.client = client;
        this.ticket = ticket;
        PrincipalName sname = new PrincipalName(part.getSname());
        sname.setRealm(part.getSrealm());
        server = sname;
        sessionKey = new EncryptionKey(part.getKey());
        // A reply part with no flags counts as no flags set.
        flags = part.getFlags() == null ? 0 : part.getFlags().getFlags();
        authTime = date(part.getAuthTime());
        startTime = date(part.getStartTime());
        endTime = date(part.getEndTime());
        renewTill = date(part.getRenewTill());
        clientAddresses = addresses(part.getCaddr());
    }

    /**
     * Used for the ticket that requestSgt returns; the client name is passed in separately rather
     * than read from the ticket.
     */
    private Credentials(KrbTicket kerbyTicket, org.apache.kerby.kerberos.kerb.type.base.PrincipalName kerbyClient) {
        this(new PrincipalName(kerbyClient), kerbyTicket.getTicket(), kerbyTicket.getEncKdcRepPart());
    }

    private Credentials(Credential cached) {
        // repPart rebuilds a reply part from the cache entry's fields so that the core constructor
        // serves both sources.
        this(new PrincipalName(cached.getClientName()), cached.getTicket(), repPart(cached));
    }

    /**
     * The credentials that a KerberosTicket holds.
     */
    public Credentials(KerberosTicket kerberosTicket) throws KrbException {
        client = new PrincipalName(kerberosTicket.getClient().getName(), kerberosTicket.getClient().getNameType());
        server = new PrincipalName(kerberosTicket.getServer().getName(), kerberosTicket.getServer().getNameType());
        try {
            // The ticket's DER bytes are decoded into a Kerby Ticket; a Kerby decoding failure is
            // rethrown as this package's KrbException.
            ticket = KrbCodec.decode(kerberosTicket.getEncoded(), Ticket.class);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
        SecretKey key = kerberosTicket.getSessionKey();
        // The session key gets the ticket's key type and no version number.
        sessionKey = new EncryptionKey(key.getEncoded(), kerberosTicket.getSessionKeyType(), null);
        boolean[] ticketFlags = kerberosTicket.getFlags();
        // At most 32 flags are read, and each true index i sets bit 31 - i, the inverse of
        // getFlags; [false, true] gives 0x40000000.
        for (int i = 0; ticketFlags != null && i < ticketFlags.length && i < 32; i++) {
            if (ticketFlags[i]) {
                flags |= 1 << (31 - i);
            }
        }
        authTime = kerberosTicket.getAuthTime();
        startTime = kerberosTicket.getStartTime();
        endTime = kerberosTicket.getEndTime();
        renewTill = kerberosTicket.getRenewTill();
        clientAddresses = kerberosTicket.getClientAddresses();
    }

    public KerberosTicket toKerberosTicket() {
        // The ticket is encoded afresh through getEncoded, and the flags are unpacked into the
        // boolean form that KerberosTicket takes.
        return new KerberosTicket(getEncoded(), new KerberosPrincipal(client.toString(), client.getNameType()),
                new KerberosPrincipal(server.toString(), server.getNameType()), sessionKey.getBytes(),
                sessionKey.getEType(), getFlags(), authTime, startTime, endTime, renewTill, clientAddresses);
    }

    /**
     * The TGT of a principal (of any, where it is null) in a ticket cache; the default cache
     * where the name is null: KRB5CCNAME, else /tmp/krb5cc_ and the user's id. Null where there
     * is none.
     */
    public static Credentials acquireTGTFromCache(PrincipalName principal, String cacheName) throws KrbException {
        // A missing cache, or a path that is not a regular file, gives null rather than an error.
        File file = new File(cacheName != null ? cacheName : defaultCacheName());
        if (!file.isFile()) {
            return null;
        }
        // The stream is closed either way; an IOException from reading or parsing becomes a
        // KrbException that names the file.
        try (InputStream in = new FileInputStream(file)) {
            return acquireTGTFromCache(principal, in);
        } catch (IOException e) {
            throw new KrbException("cannot read ticket cache " + file + ": " + e);
        }
    }

    /**
     * The TGT of a principal (of any, where it is null) in a ticket cache in the MIT format.
     */
    public static Credentials acquireTGTFromCache(PrincipalName principal, InputStream in)
            throws KrbException, IOException {
        // The whole cache is loaded and its entries are walked in order; each is converted before
        // the test, and the first TGT whose client equals the principal is returned.
        CredentialCache cache = new CredentialCache();
        cache.load(in);
        for (Credential cached : cache.getCredentials()) {
            Credentials creds = new Credentials(cached);
            if (creds.isTGT() && (principal == null || principal.equals(creds.client))) {
                return creds;
            }
        }
        return null;
    }

    /**
     * The TGT of the default ticket cache, or null.
     */
    public static Credentials getDefaultNativeCreds() {
        try {
            // Every KrbException becomes null, so an unreadable cache looks the same as having no
            // TGT.
            return acquireTGTFromCache(null, (String) null);
        } catch (KrbException e) {
            return null;
        }
    }

    private static String defaultCacheName() {
        // Where KRB5CCNAME is unset, the path is built from the user's numeric id.
        String name = System.getenv("KRB5CCNAME");
        if (name == null) {
            return "/tmp/krb5cc_" + new com.sun.security.auth.module.UnixSystem().getUid();
        }
        // A FILE: prefix in any case is dropped, so "file:/tmp/cc" gives "/tmp/cc"; any other
        // value is used as a path unchanged.
        return name.regionMatches(true, 0, "FILE:", 0, 5) ? name.substring(5) : name;
    }

    private boolean isTGT() {
        // A ticket is a TGT where its server's name begins with krbtgt/, the same test that
        // Krb5Util applies to Subject tickets.
        return server != null && server.toString().startsWith("krbtgt/");
    }

    /**
     * A service ticket for a service, from the TGS exchange with these credentials as the TGT.
     */
    public Credentials acquireServiceCreds(PrincipalName service) throws KrbException {
        // No KDC option: a plain request for a service ticket.
        return tgsExchange(service, null);
    }

    /**
     * These credentials renewed by the KDC.
     */
    public Credentials renew() throws KrbException {
        // Asks for the same server as this ticket with the RENEW option; the renewed ticket is
        // returned as new credentials and this object is left unchanged.
        return tgsExchange(server, KrbKdcOption.RENEW);
    }

    private Credentials tgsExchange(PrincipalName service, KrbKdcOption option) throws KrbException {
        // This ticket goes in as the TGT and the service as its printed name; the result is built
        // with this client's name, since it is passed to the Credentials constructor separately.
        KOptions options = new KOptions();
        options.add(KrbOption.USE_TGT, toTgtTicket());
        options.add(KrbOption.SERVER_PRINCIPAL, service.toString());
        if (option != null) {
            options.add(option);
        }
        try {
            KrbTicket serviceTicket = Config.getInstance().newKrbClient().requestSgt(options);
            return new Credentials(serviceTicket, client.toKerbyName());
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
    }

    TgtTicket toTgtTicket() {
        // Kerby's TgtTicket needs a decrypted reply part, so one is rebuilt from the held key,
        // server, flags and times; client addresses are not carried over.
        EncAsRepPart part = new EncAsRepPart();
        part.setKey(sessionKey.toKerbyKey());
        part.setSname(server.toKerbyName());
        part.setSrealm(server.getRealmString());
        part.setFlags(new TicketFlags(flags));
        part.setAuthTime(time(authTime));
        part.setStartTime(time(startTime));
        part.setEndTime(time(endTime));
        part.setRenewTill(time(renewTill));
        return new TgtTicket(ticket, part, client.toKerbyName());
    }

    private static EncKdcRepPart repPart(Credential cached) {
        // Copies the cache entry's key, server, realm, flags, times and addresses into a reply
        // part, as the core constructor reads them.
        EncAsRepPart part = new EncAsRepPart();
        part.setKey(cached.getKey());
        part.setSname(cached.getServerName());
        part.setSrealm(cached.getServerName().getRealm());
        part.setFlags(cached.getTicketFlags());
        part.setAuthTime(cached.getAuthTime());
        part.setStartTime(cached.getStartTime());
        part.setEndTime(cached.getEndTime());
        part.setRenewTill(cached.getRenewTill());
        part.setCaddr(cached.getClientAddresses());
        return part;
    }

    private static Date date(org.apache.kerby.kerberos.kerb.type.KerberosTime time) {
        // A time of 0 is treated like a missing one, so both give null; time() maps null back to
        // null rather than to 0.
        return time == null || time.getTime() == 0 ? null : new Date(time.getTime());
    }

    private static org.apache.kerby.kerberos.kerb.type.KerberosTime time(Date date) {
        return date == null ? null : new org.apache.kerby.kerberos.kerb.type.KerberosTime(date.getTime());
    }

    private static InetAddress[] addresses(HostAddresses hostAddresses) {
        // No addresses gives null rather than an empty array; where getByAddress rejects every
        // address, an empty array comes back.
        if (hostAddresses == null || hostAddresses.getElements().isEmpty()) {
            return null;
        }
        List<InetAddress> result = new ArrayList<>();
        for (HostAddress address : hostAddresses.getElements()) {
            try {
                result.add(InetAddress.getByAddress(address.getAddress()));
            } catch (UnknownHostException e) {
                // an address of another family is left out
            }
        }
        return result.toArray(new InetAddress[0]);
    }

    public void setServiceKeys(EncryptionKey[] keys) {
        // The given array is held as it is, not copied.
        serviceKeys = keys;
    }

    public EncryptionKey[] getServiceKeys() {
        return serviceKeys;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    /**
     * The ticket, DER encoded.
     */
    public byte[] getEncoded() {
        try {
            // The ticket is encoded on each call, and an IOException is rethrown unchecked, so
            // callers such as toKerberosTicket need no handler.
            return ticket.encode();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Ticket getTicket() {
        return ticket;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    /**
     * The ticket flags, by their RFC 4120 bit numbers.
     */
    public boolean[] getFlags() {
        // Always 32 entries; index i is RFC 4120 flag number i, read back from bit 31 - i of the
        // packed int.
        boolean[] result = new boolean[32];
        for (int i = 0; i < result.length; i++) {
            result[i] = (flags & (1 << (31 - i))) != 0;
        }
        return result;
    }

    public boolean isRenewable() {
        // Rebuilds Kerby TicketFlags over the packed int and tests its RENEWABLE flag.
        return new TicketFlags(flags).isFlagSet(TicketFlag.RENEWABLE);
    }

    public Date getAuthTime() {
        return authTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getRenewTill() {
        return renewTill;
    }

    public InetAddress[] getClientAddresses() {
        // Null where the reply part had no addresses, as addresses() returns.
        return clientAddresses;
    }
}
