package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the tracing property of this package: its name followed by ".debug".
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    public String run() {
        // The name is built from the class, so it follows the package if that is renamed.
        return System.getProperty(DebugPropertyAction.class.getPackageName() + ".debug");
    }
}
