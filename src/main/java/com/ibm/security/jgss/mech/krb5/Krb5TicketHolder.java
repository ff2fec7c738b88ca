/*
 * Holds an initiator's Kerberos credential: a TGT, plus the service tickets obtained with it.
 * getInstance saves the caller's AccessControlContext and first looks for the TGT in that
 * context's Subject. If none is found and subject-only credentials are not required, it falls back
 * to the ticket cache, and otherwise it fails with NO_CRED. getServiceTicket repeats the Subject
 * lookup for a service, falls back to a TGS exchange with the TGT, and stores new tickets in a
 * writable Subject. getName and getInitLifetime read the TGT, so they must not be called after
 * dispose clears it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The initiator's credential element of the Kerberos mechanism: the TGT, and the service
 * tickets got with it.
 */
class Krb5TicketHolder implements GSSCredentialSpi {

    /**
     * The caller is handed to GetTicketAction on each Subject lookup.
     */
    private final GSSCaller caller;

    /** The context of the caller that asked for the credential: its Subject holds the tickets. */
    private AccessControlContext context;

    /**
     * Set once by getInstance, and null only after dispose.
     */
    private KerberosTicket tgt;

    private Krb5TicketHolder(GSSCaller caller, AccessControlContext context) {
        this.caller = caller;
        this.context = context;
    }

    /**
     * The TGT of a principal (of the default one where the name is null).
     */
    static Krb5TicketHolder getInstance(GSSCaller caller, KerberosGssName name, int initLifetime)
            throws GSSException {
        // The context is captured here so that later service-ticket lookups search the original
        // caller's Subject, even when they are called from other code.
        Krb5TicketHolder holder = new Krb5TicketHolder(caller, AccessController.getContext());
        String client = null;
        String server = null;
        if (name != null) {
            client = name.getPrincipalName().toString();
            String realm = name.getRealm();
            server = "krbtgt/" + realm + "@" + realm;
        }
        KerberosTicket tgt = holder.subjectTicket(client, server);
        // The ticket cache is consulted only when subject-only credentials are off. A KrbException
        // becomes NO_CRED carrying its return code.
        if (tgt == null && !GSSManagerImpl.useSubjectCredsOnly()) {
            try {
                Credentials creds = Credentials.acquireTGTFromCache(name == null ? null : name.getPrincipalName(),
                        (String) null);
                if (creds != null) {
                    tgt = creds.toKerberosTicket();
                }
            } catch (KrbException e) {
                throw new GSSException(GSSException.NO_CRED, e.returnCode(), e.getMessage());
            }
        }
        if (tgt == null) {
            throw new GSSException(GSSException.NO_CRED, 0,
                    "no Kerberos TGT" + (client == null ? "" : " for " + client));
        }
        holder.tgt = tgt;
        return holder;
    }

    private KerberosTicket subjectTicket(String client, String server) throws GSSException {
        try {
            // The action runs privileged, and a checked exception it throws is rethrown as FAILURE
            // with the exception's text.
            return AccessController.doPrivileged(new GetTicketAction(this, caller, client, server, context));
        } catch (PrivilegedActionException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.getException().toString());
        }
    }

    KerberosTicket getTgt() {
        return tgt;
    }

    /**
     * A ticket for a service: the one in the Subject, else one from the TGS exchange, which
     * goes into the Subject.
     */
    KerberosTicket getServiceTicket(KerberosGssName service) throws GSSException {
        PrincipalName server = service.getPrincipalName();
        // The lookup matches on the TGT's client name and on the service principal's string form.
        KerberosTicket ticket = subjectTicket(tgt.getClient().getName(), server.toString());
        if (ticket != null) {
            return ticket;
        }
        try {
            // TGS exchange that uses the TGT to obtain the service ticket.
            ticket = new Credentials(tgt).acquireServiceCreds(server).toKerberosTicket();
        } catch (KrbException e) {
            throw new GSSException(GSSException.NO_CRED, e.returnCode(),
                    "no service ticket for " + server + ": " + e.getMessage());
        }
        // The new ticket is stored only when the saved context has a Subject that is not
        // read-only. Otherwise the ticket is still returned but not kept, so the next call repeats
        // the exchange.
        Subject subject = Subject.getSubject(context);
        if (subject != null && !subject.isReadOnly()) {
            AccessController.doPrivileged(new AddTicketAction(this, subject, ticket));
        }
        return ticket;
    }

    public Provider getProvider() {
        return Krb5MechFactory.getKrb5Provider();
    }

    public void dispose() throws GSSException {
        tgt = null;
        context = null;
    }

    /**
     * The client of the TGT.
     */
    public KerberosGssName getName() throws GSSException {
        KerberosPrincipal client = tgt.getClient();
        try {
            // The client's name and name type are rebuilt as a PrincipalName, and a KrbException
            // becomes BAD_NAME.
            return new KerberosGssName(new PrincipalName(client.getName(), client.getNameType()));
        } catch (KrbException e) {
            throw new GSSException(GSSException.BAD_NAME, e.returnCode(), e.getMessage());
        }
    }

    /**
     * The seconds left until the TGT expires.
     */
    public int getInitLifetime() throws GSSException {
        // With 90 500 ms left, this gives 90 seconds. A TGT past its end time gives 0, and very
        // large values are capped at Integer.MAX_VALUE.
        long left = (tgt.getEndTime().getTime() - System.currentTimeMillis()) / 1000;
        return left <= 0 ? 0 : (int) Math.min(left, Integer.MAX_VALUE);
    }

    public int getAcceptLifetime() throws GSSException {
        // The credential only serves an initiator, so it grants no accept lifetime.
        return 0;
    }

    public boolean isInitiatorCredential() throws GSSException {
        return true;
    }

    public boolean isAcceptorCredential() throws GSSException {
        return false;
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getKrb5MechOid();
    }
}
