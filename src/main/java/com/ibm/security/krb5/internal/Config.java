/*
 * Loads krb5.conf into one process-wide instance and reads it two ways. Kerby's Krb5Parser gives
 * the raw sections map that getDefault and its helpers read. KrbConfig gives the default realm and
 * builds KrbClients. getInstance creates the instance on first use and refresh replaces it, so a
 * changed java.security.krb5.conf property takes effect only after refresh.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.client.KrbConfig;
import org.apache.kerby.kerberos.kerb.common.Krb5Parser;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * The Kerberos configuration: krb5.conf from the java.security.krb5.conf property, else the
 * KRB5_CONFIG variable, else /etc/krb5.conf.
 */
public class Config {

    /**
     * Read and written only by the two synchronized static methods, which share the class lock.
     */
    private static Config instance;

    private final KrbConfig krbConfig = new KrbConfig();

    private final Map<String, Object> sections;

    private Config() throws KrbException {
        // The property is checked first, then the environment variable, then the fixed path.
        String path = System.getProperty("java.security.krb5.conf");
        if (path == null) {
            path = System.getenv("KRB5_CONFIG");
        }
        if (path == null) {
            path = "/etc/krb5.conf";
        }
        try {
            Krb5Parser parser = new Krb5Parser(new File(path));
            parser.load();
            sections = parser.getItems();
            krbConfig.addKrb5Config(new File(path));
        } catch (IOException | RuntimeException e) {
            throw new KrbException("cannot read " + path + ": " + e);
        }
    }

    public static synchronized Config getInstance() throws KrbException {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Reads the configuration again.
     */
    public static synchronized void refresh() throws KrbException {
        // The field is assigned only after the new read succeeds; on failure the previous instance
        // stays in place.
        instance = new Config();
    }

    /**
     * The value of a name in a section, or null.
     */
    public String getDefault(String name, String section) {
        Object entries = entry(sections, section);
        // A missing section, or a section that is not a map, yields null.
        Object value = entries instanceof Map ? entry((Map<?, ?>) entries, name) : null;
        return value == null ? null : value.toString();
    }

    // Kerby's parser keeps the entries in identity maps: they are found by equal names here.
    private static Object entry(Map<?, ?> entries, String name) {
        for (Map.Entry<?, ?> entry : entries.entrySet()) {
            if (entry.getKey().equals(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The whole number of a name in a section, or Integer.MIN_VALUE.
     */
    public int getDefaultIntValue(String name, String section) {
        String value = getDefault(name, section);
        try {
            // Trimming lets " 5 " parse; Integer.MIN_VALUE marks both a missing value and a
            // non-number such as "abc".
            return value == null ? Integer.MIN_VALUE : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    public String getDefaultRealm() throws KrbException {
        String realm = krbConfig.getDefaultRealm();
        // An empty realm is treated as missing.
        if (realm == null || realm.isEmpty()) {
            throw new KrbException("no default realm");
        }
        return realm;
    }

    /**
     * The encryption types that a libdefaults entry names, or null.
     */
    public int[] defaultEtype(String name) {
        String value = getDefault(name, "libdefaults");
        if (value == null) {
            return null;
        }
        List<Integer> types = new ArrayList<>();
        // A value such as "aes256-cts-hmac-sha1-96, aes128-cts-hmac-sha1-96" is split on commas
        // and whitespace. Names that fromName maps to NONE are dropped, and duplicates keep their
        // first position.
        for (String typeName : value.trim().split("[\\s,]+")) {
            EncryptionType type = EncryptionType.fromName(typeName);
            if (type != EncryptionType.NONE && !types.contains(type.getValue())) {
                types.add(type.getValue());
            }
        }
        return types.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * A client of the KDCs that this configuration names.
     */
    public KrbClient newKrbClient() throws KrbException {
        KrbClient client = new KrbClient(krbConfig);
        try {
            // The client must be initialised before use; a Kerby failure here keeps its protocol
            // code in the KrbException.
            client.init();
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
        return client;
    }
}
