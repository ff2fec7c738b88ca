/*
 * Adds one Kerberos ticket to a Subject's private credentials when run, packaged as a
 * PrivilegedAction for use with AccessController.doPrivileged.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

class AddTicketAction implements PrivilegedAction {
  final Subject subject;
  final KerberosTicket ticket;
  final Krb5TicketHolder owner;

  AddTicketAction(Krb5TicketHolder owner, Subject subject, KerberosTicket ticket) {
    this.owner = owner;
    this.subject = subject;
    this.ticket = ticket;
  }

  public Object run() {
    // The credentials form a Set, so adding a ticket already present leaves it unchanged; the
    // action always yields null.
    subject.getPrivateCredentials().add(ticket);
    return null;
  }
}
