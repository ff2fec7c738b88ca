package com.ibm.security.jgss.mech.krb5;

/**
 * What a token holds once it is checked.
 */
class UnwrappedToken {
}
