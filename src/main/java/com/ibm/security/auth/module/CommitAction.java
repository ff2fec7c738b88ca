/*
 * Copies what a Krb5LoginModule acquired into that module's Subject, run as a privileged action.
 * It reads the module's state through Krb5LoginModule's static accessors, adds the principal to
 * the Subject's principals, and adds the ticket, the keytab and each service key to its private
 * credentials. Anything the module left null is skipped.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.LoginException;

/**
 * Puts what a Krb5LoginModule acquired into its Subject: the principal, the ticket, the keytab
 * and the service keys.
 */
class CommitAction implements PrivilegedExceptionAction<Object> {

    private final Krb5LoginModule module;

    CommitAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Object run() throws LoginException {
        Subject subject = Krb5LoginModule.getSubject(module);
        // The read-only check comes before any add, so a rejected commit leaves the Subject
        // unchanged rather than half filled.
        if (subject.isReadOnly()) {
            throw new LoginException("Subject is read-only");
        }
        KerberosPrincipal principal = Krb5LoginModule.getPrincipal(module);
        if (principal != null) {
            subject.getPrincipals().add(principal);
        }
        KerberosTicket ticket = Krb5LoginModule.getTicket(module);
        if (ticket != null) {
            subject.getPrivateCredentials().add(ticket);
        }
        KeyTab keyTab = Krb5LoginModule.getKeyTab(module);
        if (keyTab != null) {
            subject.getPrivateCredentials().add(keyTab);
        }
        // Each key is added on its own, so a logout can later remove and destroy them one by one.
        KerberosKey[] keys = Krb5LoginModule.getServiceKeys(module);
        if (keys != null) {
            for (KerberosKey key : keys) {
                subject.getPrivateCredentials().add(key);
            }
        }
        return null;
    }
}
