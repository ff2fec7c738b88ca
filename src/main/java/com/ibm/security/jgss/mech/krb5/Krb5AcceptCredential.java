package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The acceptor's credential element of the Kerberos mechanism: the keys of a service.
 */
class Krb5AcceptCredential implements GSSCredentialSpi {

    /**
     * The credential of a service (of the default one where the name is null).
     */
    static Krb5AcceptCredential getInstance(GSSCaller caller, KerberosGssName name) throws GSSException {
        throw new UnsupportedOperationException();
    }

    /**
     * The keys of the server that a ticket names.
     */
    EncryptionKey[] getKeys(PrincipalName server) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public Provider getProvider() {
        throw new UnsupportedOperationException();
    }

    public void dispose() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public KerberosGssName getName() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public int getInitLifetime() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public int getAcceptLifetime() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public boolean isInitiatorCredential() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public boolean isAcceptorCredential() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public Oid getMechanism() {
        throw new UnsupportedOperationException();
    }
}
