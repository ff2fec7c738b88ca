/*
 * Runs one Kerberos AS exchange for a client and keeps the credentials it returns. Build it with a
 * password or a KeyTab, optionally call setOptions and setTarget, then call action. action fills
 * Kerby request options, asks a client made from the current Config for a TGT, and stores the
 * Credentials that getCreds returns. With a KeyTab, the keys go into a temporary keytab file that
 * action deletes before returning. destroy zeroes the builder's copy of the password.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.KOptions;
import org.apache.kerby.kerberos.kerb.client.KrbOption;
import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;

/**
 * The AS exchange of a client, with its password or with the keys of a KeyTab.
 */
public class KrbAsReqBuilder {

    private final PrincipalName client;

    /**
     * The builder's own copy of the password. It is null for a KeyTab builder and after destroy,
     * and it is not final so destroy can drop it.
     */
    private char[] password;

    private final KeyTab keyTab;

    private KDCOptions options;

    private PrincipalName target;

    /**
     * Null until action succeeds; getCreds returns whatever the last successful action stored.
     */
    private Credentials creds;

    public KrbAsReqBuilder(PrincipalName client, char[] password) {
        this.client = client;
        // Cloning lets destroy wipe the builder's copy without touching the caller's array.
        this.password = password.clone();
        this.keyTab = null;
    }

    public KrbAsReqBuilder(PrincipalName client, KeyTab keyTab) {
        this.client = client;
        this.keyTab = keyTab;
    }

    public void setOptions(KDCOptions options) {
        this.options = options;
    }

    public void setTarget(PrincipalName target) {
        this.target = target;
    }

    /**
     * Sends the request and keeps the credentials of the reply.
     */
    public KrbAsReqBuilder action() throws KrbException {
        KOptions request = new KOptions();
        request.add(KrbOption.CLIENT_PRINCIPAL, client.toString());
        // The server principal is added only when setTarget gave one.
        if (target != null) {
            request.add(KrbOption.SERVER_PRINCIPAL, target.toString());
        }
        if (options != null) {
            options.addTo(request);
        }
        File keytabFile = null;
        try {
            // The branch depends only on whether the password is non-null. After destroy, a
            // password builder takes the KeyTab branch, and writeKeytab then throws "no keytab".
            if (password != null) {
                request.add(KrbOption.USE_PASSWD, true);
                request.add(KrbOption.USER_PASSWD, new String(password));
            } else {
                keytabFile = writeKeytab();
                request.add(KrbOption.USE_KEYTAB, true);
                request.add(KrbOption.KEYTAB_FILE, keytabFile);
            }
            // Each call builds a new KrbClient from Config.getInstance(), so a Config.refresh made
            // between calls takes effect.
            TgtTicket tgt = Config.getInstance().newKrbClient().requestTgt(request);
            creds = new Credentials(client, tgt.getTicket(), tgt.getEncKdcRepPart());
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        } finally {
            // Deleting in finally removes the temporary key file whether the request succeeds or
            // throws.
            if (keytabFile != null) {
                keytabFile.delete();
            }
        }
        return this;
    }

    // Kerby reads a client's keys from a keytab file: the KeyTab's keys go into a private one.
    private File writeKeytab() throws KrbException {
        if (keyTab == null) {
            throw new KrbException("no keytab for " + client);
        }
        // Zero matching keys stop the request here, before any file is created.
        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, client);
        if (keys.length == 0) {
            throw new KrbException("no keys for " + client);
        }
        List<KeytabEntry> entries = new ArrayList<>();
        for (EncryptionKey key : keys) {
            // Each entry carries the current time as its timestamp and the key's own version
            // number.
            entries.add(new KeytabEntry(client.toKerbyName(), new KerberosTime(), key.getKeyVersionNumber(),
                    key.toKerbyKey()));
        }
        try {
            // The file goes in the default temporary directory. If creating or storing it fails,
            // the IOException becomes a KrbException.
            File file = Files.createTempFile("krb5", ".keytab").toFile();
            Keytab keytab = new Keytab();
            keytab.addKeytabEntries(entries);
            keytab.store(file);
            return file;
        } catch (IOException e) {
            throw new KrbException("cannot write keys of " + client + ": " + e);
        }
    }

    public Credentials getCreds() {
        return creds;
    }

    /**
     * Clears the password.
     */
    public void destroy() {
        if (password != null) {
            // The copied chars are overwritten with zeros before the reference is dropped; later
            // calls find null and do nothing.
            Arrays.fill(password, (char) 0);
            password = null;
        }
    }
}
