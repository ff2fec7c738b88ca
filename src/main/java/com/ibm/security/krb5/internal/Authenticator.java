/*
 * Wraps a Kerby authenticator decrypted from an AP-REQ. It exposes the client name, realm,
 * timestamp and microseconds as this package's types, and asn1Encode returns Kerby's encoding.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;

/**
 * The authenticator of an AP-REQ, as the acceptor decrypted it.
 */
public class Authenticator {

    private final org.apache.kerby.kerberos.kerb.type.ap.Authenticator authenticator;

    public Authenticator(org.apache.kerby.kerberos.kerb.type.ap.Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * The client's name, without its realm.
     */
    public PrincipalName getClient() {
        // The name is built from cname alone, so its realm is whatever Kerby's cname holds; crealm
        // is read separately through getRealm.
        return new PrincipalName(authenticator.getCname());
    }

    public String getRealm() {
        return authenticator.getCrealm();
    }

    public KerberosTime getTime() {
        // The time is in whole milliseconds as Kerby reports it; the microseconds come separately
        // from getMicroSeconds.
        return new KerberosTime(authenticator.getCtime());
    }

    public int getMicroSeconds() {
        return authenticator.getCusec();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        return authenticator.encode();
    }
}
