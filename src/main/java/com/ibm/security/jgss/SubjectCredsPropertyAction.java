/*
 * Returns the useSubjectCredsOnly system property, or null when unset, as a PrivilegedAction.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads javax.security.auth.useSubjectCredsOnly.
 */
class SubjectCredsPropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}
