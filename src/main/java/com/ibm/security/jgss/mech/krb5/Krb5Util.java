package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;

import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

/**
 * Kerberos credentials of the caller's Subject.
 */
public final class Krb5Util {

    private Krb5Util() {
    }

    /**
     * The ticket of the Subject of the context for a client and a server, or null.
     */
    public static KerberosTicket getTicket(GSSCaller caller, String clientPrincipal, String serverPrincipal,
            AccessControlContext context) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * The keys of a principal in a KeyTab.
     */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        throw new UnsupportedOperationException();
    }
}
