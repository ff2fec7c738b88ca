/*
 * Gathers the keys an acceptor may use. These are KeyTabs and KerberosKeys from the current
 * Subject's private credentials, filtered by the requested principal. The default KeyTab is added
 * only when the Subject gave nothing and useSubjectCredsOnly is off, and with no keys at all the
 * credential is refused with NO_CRED. Krb5Context later calls getKeys for the server named in a
 * ticket, and getName reports the given name or a principal taken from the keys.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessController;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The acceptor's credential element of the Kerberos mechanism: the keys of a service.
 */
class Krb5AcceptCredential implements GSSCredentialSpi {

    /**
     * Null means the credential is not tied to one service and getKeys serves any server named in
     * a ticket.
     */
    private KerberosGssName name;

    private List<KeyTab> keyTabs;

    private List<KerberosKey> kerberosKeys;

    private Krb5AcceptCredential(KerberosGssName name, List<KeyTab> keyTabs, List<KerberosKey> kerberosKeys) {
        this.name = name;
        this.keyTabs = keyTabs;
        this.kerberosKeys = kerberosKeys;
    }

    /**
     * The credential of a service (of the default one where the name is null).
     */
    static Krb5AcceptCredential getInstance(GSSCaller caller, KerberosGssName name) throws GSSException {
        String principal = name == null ? null : name.getPrincipalName().toString();
        List<KeyTab> keyTabs = new ArrayList<>();
        List<KerberosKey> kerberosKeys = new ArrayList<>();
        // The Subject of the current access-control context; null when the caller runs outside
        // Subject.doAs, in which case only the default KeyTab can help.
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject != null) {
            for (KeyTab keyTab : subject.getPrivateCredentials(KeyTab.class)) {
                if (hasKeys(keyTab, principal)) {
                    keyTabs.add(keyTab);
                }
            }
            for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
                // Destroyed keys are skipped; with a principal given, a key counts only if its
                // principal name equals that string.
                if (!key.isDestroyed() && (principal == null || principal.equals(key.getPrincipal().getName()))) {
                    kerberosKeys.add(key);
                }
            }
        }
        // Falls back to the default KeyTab only when the Subject gave no keys at all and the
        // subjectCredsOnly setting allows leaving the Subject.
        if (keyTabs.isEmpty() && kerberosKeys.isEmpty() && !GSSManagerImpl.useSubjectCredsOnly()) {
            KeyTab keyTab = KeyTab.getInstance();
            if (hasKeys(keyTab, principal)) {
                keyTabs.add(keyTab);
            }
        }
        if (keyTabs.isEmpty() && kerberosKeys.isEmpty()) {
            throw new GSSException(GSSException.NO_CRED, 0,
                    "no Kerberos keys" + (principal == null ? "" : " for " + principal));
        }
        return new Krb5AcceptCredential(name, keyTabs, kerberosKeys);
    }

    /**
     * Whether a KeyTab holds keys of a principal; where the principal is null, of its bound
     * principal, and one bound to no named principal whether it exists.
     */
    private static boolean hasKeys(KeyTab keyTab, String principal) {
        if (principal != null) {
            return keyTab.getKeys(new KerberosPrincipal(principal)).length > 0;
        }
        if (keyTab.getPrincipal() != null) {
            return keyTab.getKeys(keyTab.getPrincipal()).length > 0;
        }
        return keyTab.exists();
    }

    /**
     * The keys of the server that a ticket names.
     */
    EncryptionKey[] getKeys(PrincipalName server) throws GSSException {
        // A credential bound to one service returns no keys for a ticket naming another server,
        // which makes the context's key lookup fail with NO_CRED.
        if (name != null && !name.getPrincipalName().equals(server)) {
            return new EncryptionKey[0];
        }
        List<EncryptionKey> keys = new ArrayList<>();
        for (KeyTab keyTab : keyTabs) {
            keys.addAll(Arrays.asList(Krb5Util.keysFromJavaxKeyTab(keyTab, server)));
        }
        for (KerberosKey key : kerberosKeys) {
            // Checked again because a key may have been destroyed since getInstance gathered it.
            if (!key.isDestroyed() && key.getPrincipal().getName().equals(server.toString())) {
                keys.add(Krb5Util.toEncryptionKey(key));
            }
        }
        return keys.toArray(new EncryptionKey[0]);
    }

    public Provider getProvider() {
        return Krb5MechFactory.getKrb5Provider();
    }

    /**
     * Replaces the lists with empty ones rather than null, so later getKeys calls return no keys
     * instead of failing.
     */
    public void dispose() throws GSSException {
        name = null;
        keyTabs = new ArrayList<>();
        kerberosKeys = new ArrayList<>();
    }

    /**
     * The given name, else the principal whose keys the credential holds, else null.
     */
    public KerberosGssName getName() throws GSSException {
        if (name != null) {
            return name;
        }
        KerberosPrincipal principal = null;
        if (!kerberosKeys.isEmpty()) {
            // Without a given name, the first Subject key's principal wins, else the first KeyTab
            // bound to a principal.
            principal = kerberosKeys.get(0).getPrincipal();
        } else {
            for (KeyTab keyTab : keyTabs) {
                if (keyTab.getPrincipal() != null) {
                    principal = keyTab.getPrincipal();
                    break;
                }
            }
        }
        if (principal == null) {
            return null;
        }
        try {
            return new KerberosGssName(new PrincipalName(principal.getName(), principal.getNameType()));
        } catch (KrbException e) {
            // A principal that cannot be parsed becomes BAD_NAME, keeping the Kerberos return code
            // as the minor code.
            throw new GSSException(GSSException.BAD_NAME, e.returnCode(), e.getMessage());
        }
    }

    /**
     * Zero initiator lifetime because this credential can only accept.
     */
    public int getInitLifetime() throws GSSException {
        return 0;
    }

    public int getAcceptLifetime() throws GSSException {
        return GSSCredential.INDEFINITE_LIFETIME;
    }

    public boolean isInitiatorCredential() throws GSSException {
        return false;
    }

    public boolean isAcceptorCredential() throws GSSException {
        return true;
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getKrb5MechOid();
    }
}
