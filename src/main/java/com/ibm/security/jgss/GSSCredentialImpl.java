package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSS-API credential: the credential elements of one or more mechanisms.
 */
public class GSSCredentialImpl implements GSSCredential {

    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        throw new UnsupportedOperationException();
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage) throws GSSException {
        throw new UnsupportedOperationException();
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
            throws GSSException {
        throw new UnsupportedOperationException();
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) throws GSSException {
        throw new UnsupportedOperationException();
    }

    /**
     * The element of a mechanism that initiates (or else accepts), or null.
     */
    public GSSCredentialSpi getElement(Oid mech, boolean initiate) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void dispose() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSName getName() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSName getName(Oid mech) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public int getRemainingLifetime() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public int getUsage() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public int getUsage(Oid mech) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public Oid[] getMechs() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage) throws GSSException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object another) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }
}
