package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A principal name whose realm is missing or malformed.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(String message) {
        // Carries no protocol code, so returnCode() gives 0.
        super(message);
    }
}
