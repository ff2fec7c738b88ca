package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Makes the name, credential and context elements of one mechanism. A factory that a
 * provider names is made through its public constructor that takes a GSSCaller.
 */
public interface MechanismFactory {

    /**
     * The OID of the mechanism whose name, credential and context elements this factory makes.
     */
    Oid getMechanismOid();

    Provider getProvider();

    /**
     * The name types that getNameElement accepts.
     */
    Oid[] getNameTypes() throws GSSException;

    /**
     * nameType selects how nameStr is parsed.
     */
    GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException;

    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    /**
     * @param name the name of the credential, or null for the default one
     */
    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime, int usage)
            throws GSSException;

    /** An initiator's context for a peer. */
    GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myInitiatorCred, int lifetime)
            throws GSSException;

    /** An acceptor's context. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred) throws GSSException;

    /** A context with the requested flags and lifetime of a similar one. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext similarContext) throws GSSException;

    /** A context brought back from what its export() wrote. */
    GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
