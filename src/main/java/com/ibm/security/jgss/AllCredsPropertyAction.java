package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the property that asks for credentials of all mechanisms: this package's name
 * followed by ".allCreds".
 */
class AllCredsPropertyAction implements PrivilegedAction<String> {

    /**
     * Reads com.ibm.security.jgss.allCreds; the result is null where it is unset.
     */
    public String run() {
        return System.getProperty(AllCredsPropertyAction.class.getPackageName() + ".allCreds");
    }
}
