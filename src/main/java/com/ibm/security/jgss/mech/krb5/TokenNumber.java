package com.ibm.security.jgss.mech.krb5;

/**
 * The sequence numbers of the peer's tokens.
 */
class TokenNumber {
}
