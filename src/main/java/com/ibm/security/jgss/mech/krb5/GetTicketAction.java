/*
 * Wraps a Kerberos ticket lookup in a PrivilegedExceptionAction. The constructor stores the
 * caller, the principal, the service and the access control context, and run passes them unchanged
 * to Krb5Util.getTicket. A checked exception from that call reaches the doPrivileged caller
 * wrapped in a PrivilegedActionException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.kerberos.KerberosTicket;

class GetTicketAction implements PrivilegedExceptionAction<KerberosTicket> {

	  final GSSCaller caller;
	  final String principal;
	  final String service;
	  final AccessControlContext context;
	  final Krb5TicketHolder owner;

	  GetTicketAction(Krb5TicketHolder owner, GSSCaller caller, 
	                  String user, String service, AccessControlContext context) {
	    this.owner = owner; 
	    this.caller = caller;
	    this.principal = user;
	    this.service = service;
	    this.context = context;
	  }
    
	  public KerberosTicket run() throws Exception {
	    return Krb5Util.getTicket(this.caller, this.principal, this.service,
            this.context);
	  }
	}
