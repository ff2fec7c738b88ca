package com.ibm.security.krb5;

/**
 * A Kerberos structure that could not be encoded or decoded.
 */
public class Asn1Exception extends KrbException {

    /**
     * Throwable is Serializable, so this fixes the serial form of the class.
     */
    private static final long serialVersionUID = 1L;

    public Asn1Exception(String message) {
        super(message);
    }
}
