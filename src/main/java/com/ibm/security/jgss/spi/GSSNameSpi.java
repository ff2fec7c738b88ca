/*
 * Declares a mechanism's name element: comparison with another element, export as bytes, the
 * printed form and its name type, and whether it is anonymous.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name element of one mechanism.
 */
public interface GSSNameSpi {

    Provider getProvider();

    boolean equals(GSSNameSpi other) throws GSSException;

    byte[] export() throws GSSException;

    Oid getMechanism();

    String toString();

    Oid getStringNameType();

    boolean isAnonymousName();
}
