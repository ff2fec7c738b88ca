package com.ibm.security;

import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.File;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import kdc.KdcLauncher;

/**
 * The KDC of the tests, from stubs/, started once for the test JVM on a free port: alice with
 * her TGT in the ticket cache that KRB5CCNAME names, and HTTP/localhost in the keytab.
 */
public final class TestKdc {

    public static final String USER = "alice@EXAMPLE.COM";

    public static final String PASSWORD = "secret";

    public static final String SERVICE = "HTTP/localhost@EXAMPLE.COM";

    private static KdcLauncher kdc;

    private TestKdc() {
    }

    public static synchronized KdcLauncher get() throws Exception {
        if (kdc == null) {
            // Port 0 leaves the choice of a free port to the launcher; kdc.dir overrides the
            // working directory.
            kdc = KdcLauncher.start("EXAMPLE.COM", 0, new File(System.getProperty("kdc.dir", "target/kdc-test")));
            // The property must be set before Config.refresh(), which rereads it. Without the
            // refresh a configuration loaded earlier would stay in use.
            System.setProperty("java.security.krb5.conf", kdc.getKrb5Conf().getPath());
            Config.refresh();
            // The accounts are added once, together with the KDC start.
            kdc.addUser(USER, PASSWORD);
            kdc.addServices(SERVICE);
        }
        return kdc;
    }

    /** A Subject with alice's principal and her TGT, from the AS exchange. */
    public static Subject userSubject() throws Exception {
        get();
        // The call to get() above has started the KDC and refreshed the configuration that this
        // request needs.
        KrbAsReqBuilder request = new KrbAsReqBuilder(new PrincipalName(USER), PASSWORD.toCharArray());
        Subject subject = new Subject();
        subject.getPrincipals().add(new KerberosPrincipal(USER));
        // The Subject holds the principal and the TGT as a KerberosTicket.
        subject.getPrivateCredentials().add(request.action().getCreds().toKerberosTicket());
        return subject;
    }

    /** A Subject with the service's principal and its KeyTab. */
    public static Subject serviceSubject() throws Exception {
        KerberosPrincipal service = new KerberosPrincipal(SERVICE);
        Subject subject = new Subject();
        subject.getPrincipals().add(service);
        // get() is called here, so the KDC is started before its keytab is read.
        subject.getPrivateCredentials().add(KeyTab.getInstance(service, get().getKeytab()));
        return subject;
    }
}
