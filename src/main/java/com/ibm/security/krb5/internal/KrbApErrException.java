package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

/**
 * An error of the application exchange (KRB_AP_ERR_*), with its protocol code.
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int returnCode) {
        super(returnCode);
    }

    public KrbApErrException(int returnCode, String id, Object[] args) {
        // With null args the id is the message itself; otherwise it is formatted from the general
        // resource bundle.
        super(returnCode, args == null ? id : PropertyResource.getGeneralInstance().getFormattedString(id, args));
    }
}
