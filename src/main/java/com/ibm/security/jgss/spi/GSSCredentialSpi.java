package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A credential element of one mechanism, for initiating or for accepting.
 */
public interface GSSCredentialSpi {

    Provider getProvider();

    void dispose() throws GSSException;

    GSSNameSpi getName() throws GSSException;

    /**
     * Remaining lifetimes in seconds, for initiating and for accepting.
     */
    int getInitLifetime() throws GSSException;

    int getAcceptLifetime() throws GSSException;

    boolean isInitiatorCredential() throws GSSException;

    boolean isAcceptorCredential() throws GSSException;

    Oid getMechanism();
}
