/*
 * Reverses CommitAction as a privileged action. It removes the module's principal, removes and
 * destroys the ticket and every service key, and removes the keytab from the private credentials
 * without destroying it. The result is false when any destroy failed.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedAction;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KeyTab;

/**
 * Takes out of a Krb5LoginModule's Subject what its commit put in and destroys it; answers
 * whether all of it was destroyed.
 */
class LogoutAction implements PrivilegedAction<Boolean> {

    private final Krb5LoginModule module;

    LogoutAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Boolean run() {
        Subject subject = Krb5LoginModule.getSubject(module);
        // A null principal, or one never added, is simply not found in the set.
        subject.getPrincipals().remove(Krb5LoginModule.getPrincipal(module));
        boolean destroyed = destroy(subject, Krb5LoginModule.getTicket(module));
        KeyTab keyTab = Krb5LoginModule.getKeyTab(module);
        if (keyTab != null) {
            subject.getPrivateCredentials().remove(keyTab);
        }
        KerberosKey[] keys = Krb5LoginModule.getServiceKeys(module);
        if (keys != null) {
            for (KerberosKey key : keys) {
                // The &= keeps the loop going after a failure, so every key is still removed and
                // destroyed and only the final answer turns false.
                destroyed &= destroy(subject, key);
            }
        }
        return destroyed;
    }

    private static boolean destroy(Subject subject, Destroyable credential) {
        // An absent credential counts as destroyed, so a login that never got a ticket does not
        // make logout report failure.
        if (credential == null) {
            return true;
        }
        // Removal comes before destroy, so even a credential whose destroy throws is no longer
        // held by the Subject.
        subject.getPrivateCredentials().remove(credential);
        try {
            credential.destroy();
            return true;
        } catch (DestroyFailedException e) {
            return false;
        }
    }
}
