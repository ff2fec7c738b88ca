package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;

/**
 * A Kerberos error, with the protocol's error code where there is one.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Zero when no protocol code is known, as with the message-only constructors.
     */
    private int returnCode;

    public KrbException(String message) {
        super(message);
    }

    public KrbException(int returnCode) {
        this(returnCode, errorMessage(returnCode));
    }

    public KrbException(int returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    /**
     * A failure of Kerby, with the protocol's error code where it has one.
     */
    public KrbException(org.apache.kerby.kerberos.kerb.KrbException cause) {
        // A Kerby failure that has no error code gets return code 0.
        this(cause.getKrbErrorCode() == null ? 0 : cause.getKrbErrorCode().getValue(), cause.getMessage());
        initCause(cause);
    }

    public KrbException(String className, String id, Object[] args) {
        // With null args the id itself becomes the message, unformatted.
        super(args == null ? id : PropertyResource.getGeneralInstance().getFormattedString(id, args));
    }

    public KrbException(String className, String id, boolean argsNotAvailable) {
        super(id);
    }

    public int returnCode() {
        return returnCode;
    }

    /**
     * The protocol's text for an error code.
     */
    public static String errorMessage(int returnCode) {
        KrbErrorCode code = KrbErrorCode.fromValue(returnCode);
        // A code that Kerby does not know reads as "error " followed by the number.
        return code == KrbErrorCode.UNKNOWN_ERR ? "error " + returnCode : code.getMessage();
    }
}
