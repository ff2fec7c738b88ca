package com.ibm.security.jgss;

/**
 * Who asks the GSS-API for credentials and contexts.
 */
public enum GSSCaller {
    /**
     * The only value, so no kind of caller is told apart.
     */
    CALLER_UNKNOWN
}
