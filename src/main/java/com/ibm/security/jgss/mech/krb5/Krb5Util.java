package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

/**
 * Kerberos credentials of the caller's Subject.
 */
public final class Krb5Util {

    /**
     * A server name with this prefix names a TGT; getTicket matches it when no server principal is
     * given.
     */
    private static final String TGS_NAME_PREFIX = "krbtgt/";

    private Krb5Util() {
    }

    /**
     * The ticket of the Subject of the context for a client and a server, or null.
     * A null client matches any client; a null server matches any TGT.
     */
    public static KerberosTicket getTicket(GSSCaller caller, String clientPrincipal, String serverPrincipal,
            AccessControlContext context) throws Exception {
        Subject subject = Subject.getSubject(context);
        // A context with no Subject has no tickets, so the caller gets null rather than an
        // exception.
        if (subject == null) {
            return null;
        }
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
            // Destroyed and expired tickets are skipped, so a current ticket later in the set can
            // still match.
            if (ticket.isDestroyed() || !ticket.isCurrent()) {
                continue;
            }
            String server = ticket.getServer().getName();
            boolean serverMatches = serverPrincipal == null
                    ? server.startsWith(TGS_NAME_PREFIX) : server.equals(serverPrincipal);
            if (serverMatches && (clientPrincipal == null || clientPrincipal.equals(ticket.getClient().getName()))) {
                return ticket;
            }
        }
        return null;
    }

    /**
     * The keys of a principal in a KeyTab.
     */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        // KeyTab.getKeys gives an empty array where the KeyTab has no key of the principal, and
        // the result is then empty too.
        KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = toEncryptionKey(keys[i]);
        }
        return result;
    }

    static EncryptionKey toEncryptionKey(KerberosKey key) {
        return new EncryptionKey(key.getEncoded(), key.getKeyType(), key.getVersionNumber());
    }
}
