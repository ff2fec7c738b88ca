package com.ibm.security.jgss.mech.krb5;

/**
 * The initiator's credential element of the Kerberos mechanism: the TGT, and the service
 * tickets got with it.
 */
class Krb5TicketHolder {
}
