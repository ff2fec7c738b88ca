package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The MechanismFactory of the Kerberos V5 mechanism (OID 1.2.840.113554.1.2.2).
 */
public final class Krb5MechFactory implements MechanismFactory {

    public Krb5MechFactory(GSSCaller caller) {
        throw new UnsupportedOperationException();
    }

    public static Provider getKrb5Provider() {
        throw new UnsupportedOperationException();
    }

    public static Oid getKrb5MechOid() {
        throw new UnsupportedOperationException();
    }

    public Oid getMechanismOid() {
        throw new UnsupportedOperationException();
    }

    public Provider getProvider() {
        throw new UnsupportedOperationException();
    }

    public Oid[] getNameTypes() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime, int usage)
            throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myInitiatorCred, int lifetime)
            throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext similarContext) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
        throw new UnsupportedOperationException();
    }
}
