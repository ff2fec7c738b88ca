/*
 * Stand-in KDC, for the tests and the example only: a launcher over Apache Kerby's
 * SimpleKdcServer (kerb-simplekdc, a real KDC) on localhost. It is not part of the library.
 *
 * Settings (system properties): kdc.realm (EXAMPLE.COM), kdc.port (0: a free port),
 * kdc.dir (target/kdc), kdc.user and kdc.password (a user whose TGT goes into the ticket
 * cache), kdc.services (service principals, comma-separated, whose keys go into the keytab).
 * It writes krb5.conf, service.keytab and krb5cc into its folder.
 */
package kdc;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public final class KdcLauncher {

    private final SimpleKdcServer server = new SimpleKdcServer();

    private final String realm;

    private final int port;

    private final File dir;

    private final List<String> services = new ArrayList<>();

    private KdcLauncher(String realm, int port, File dir) throws KrbException, IOException {
        this.realm = realm;
        this.port = port != 0 ? port : freePort();
        this.dir = dir;
        dir.mkdirs();
        server.setWorkDir(dir);
        server.setKdcRealm(realm);
        server.setKdcHost("localhost");
        server.setAllowUdp(false);
        server.setKdcTcpPort(this.port);
        server.init();
        server.start();
        Files.write(getKrb5Conf().toPath(), ("[libdefaults]\n"
                + "    default_realm = " + realm + "\n"
                + "    kdc_realm = " + realm + "\n"
                + "    kdc_tcp_port = " + this.port + "\n"
                + "    udp_preference_limit = 1\n"
                + "    default_keytab_name = FILE:" + getKeytab().getAbsolutePath() + "\n"
                + "[realms]\n"
                + "    " + realm + " = {\n"
                + "        kdc = localhost:" + this.port + "\n"
                + "    }\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts a KDC for a realm on a port of localhost (0: a free one), with its files in a folder.
     */
    public static KdcLauncher start(String realm, int port, File dir) throws KrbException, IOException {
        return new KdcLauncher(realm, port, dir);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Adds a user with a password, and writes its TGT into the ticket cache.
     */
    public void addUser(String principal, String password) throws KrbException {
        server.createPrincipal(principal, password);
        server.getKrbClient().storeTicket(server.getKrbClient().requestTgt(principal, password), getCache());
    }

    /**
     * Adds service principals with random keys, and writes the keys of all services into the keytab.
     */
    public void addServices(String... principals) throws KrbException {
        server.createPrincipals(principals);
        services.addAll(Arrays.asList(principals));
        getKeytab().delete();
        for (String principal : services) {
            server.exportPrincipal(principal, getKeytab());
        }
    }

    public String getRealm() {
        return realm;
    }

    public int getPort() {
        return port;
    }

    public File getKrb5Conf() {
        return new File(dir, "krb5.conf");
    }

    public File getKeytab() {
        return new File(dir, "service.keytab");
    }

    public File getCache() {
        return new File(dir, "krb5cc");
    }

    public void stop() throws KrbException {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        String realm = System.getProperty("kdc.realm", "EXAMPLE.COM");
        KdcLauncher kdc = start(realm, Integer.getInteger("kdc.port", 0),
                new File(System.getProperty("kdc.dir", "target/kdc")).getAbsoluteFile());
        String user = System.getProperty("kdc.user");
        if (user != null) {
            kdc.addUser(user, System.getProperty("kdc.password", "secret"));
        }
        String services = System.getProperty("kdc.services");
        if (services != null) {
            kdc.addServices(services.split(","));
        }
        System.out.println("KDC for " + realm + " on localhost:" + kdc.getPort());
        System.out.println("java.security.krb5.conf=" + kdc.getKrb5Conf());
        System.out.println("KRB5CCNAME=FILE:" + kdc.getCache());
        System.out.println("keytab: " + kdc.getKeytab());
        Thread.currentThread().join();
    }
}
