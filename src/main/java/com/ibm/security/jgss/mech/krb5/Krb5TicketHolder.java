package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.spi.GSSCredentialSpi;

import java.security.Provider;

import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The initiator's credential element of the Kerberos mechanism: the TGT, and the service
 * tickets got with it.
 */
class Krb5TicketHolder implements GSSCredentialSpi {

    /**
     * The TGT of a principal (of the default one where the name is null).
     */
    static Krb5TicketHolder getInstance(GSSCaller caller, KerberosGssName name, int initLifetime)
            throws GSSException {
        throw new UnsupportedOperationException();
    }

    KerberosTicket getTgt() {
        throw new UnsupportedOperationException();
    }

    /**
     * A ticket for a service: the one in the Subject, else one from the TGS exchange, which
     * goes into the Subject.
     */
    KerberosTicket getServiceTicket(KerberosGssName service) throws GSSException {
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
