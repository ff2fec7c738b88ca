package com.ibm.security.jgss.mech.krb5;

/**
 * A token read in its three parts.
 */
class ThreePartMessage {
}
