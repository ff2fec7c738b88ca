package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSNameSpi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSS-API name: a printable name and its type, with the elements that mechanisms make of it.
 */
public class GSSNameImpl implements GSSName {

    public static final Oid NT_HOSTBASED_SERVICE_RFC2743 = oid("1.3.6.1.5.6.2");

    public static final Oid NT_HOSTBASED_SERVICE_ALIAS = NT_HOSTBASED_SERVICE_RFC2743;

    private static Oid oid(String value) {
        try {
            return new Oid(value);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType) throws GSSException {
        throw new UnsupportedOperationException();
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType) throws GSSException {
        throw new UnsupportedOperationException();
    }

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType, Oid mech) throws GSSException {
        throw new UnsupportedOperationException();
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech) throws GSSException {
        throw new UnsupportedOperationException();
    }

    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element) throws GSSException {
        throw new UnsupportedOperationException();
    }

    /**
     * The element of this name for a mechanism, made the first time it is asked for.
     */
    public GSSNameSpi getElement(Oid mech) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public boolean equals(GSSName another) throws GSSException {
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

    public GSSName canonicalize(Oid mech) throws GSSException {
        throw new UnsupportedOperationException();
    }

    public byte[] export() throws GSSException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        throw new UnsupportedOperationException();
    }

    public Oid getStringNameType() throws GSSException {
        throw new UnsupportedOperationException();
    }

    public boolean isAnonymous() {
        throw new UnsupportedOperationException();
    }

    public boolean isMN() {
        throw new UnsupportedOperationException();
    }

    public GSSName duplicate() throws GSSException {
        throw new UnsupportedOperationException();
    }
}
