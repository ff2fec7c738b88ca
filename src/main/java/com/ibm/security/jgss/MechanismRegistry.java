package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms a GSSManagerImpl knows, in the order of preference.
 */
class MechanismRegistry {

    MechanismRegistry(GSSCaller caller) throws GSSException {
        throw new UnsupportedOperationException();
    }

    Oid[] getMechs() {
        throw new UnsupportedOperationException();
    }

    Oid[] getMechsForName(Oid nameType) {
        throw new UnsupportedOperationException();
    }

    Oid[] getNamesForMech(Oid mech) throws GSSException {
        throw new UnsupportedOperationException();
    }

    MechanismFactory getMechFactory(Oid mech) {
        throw new UnsupportedOperationException();
    }

    void addProviderAtFront(Provider provider, Oid mech) throws GSSException {
        throw new UnsupportedOperationException();
    }

    void addProviderAtEnd(Provider provider, Oid mech) throws GSSException {
        throw new UnsupportedOperationException();
    }
}
