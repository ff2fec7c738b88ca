/*
 * Holds KDC option flags in a BitSet indexed by RFC 4120 bit number. When KrbAsReqBuilder builds a
 * request, addTo copies only forwardable, proxiable and renewable into Kerby's options. Any other
 * bit set here is kept but never sent.
 */
package com.ibm.security.krb5;

import java.util.BitSet;

import org.apache.kerby.KOptions;
import org.apache.kerby.kerberos.kerb.client.KrbKdcOption;

/**
 * The KDC options of a request, by their RFC 4120 bit numbers.
 */
public class KDCOptions {

    public static final int FORWARDABLE = 1;

    public static final int PROXIABLE = 3;

    public static final int RENEWABLE = 8;

    private final BitSet options = new BitSet();

    public void set(int option, boolean value) {
        // The BitSet grows as needed; a negative option number throws IndexOutOfBoundsException.
        options.set(option, value);
    }

    public boolean get(int option) {
        return options.get(option);
    }

    void addTo(KOptions requestOptions) {
        if (get(FORWARDABLE)) {
            requestOptions.add(KrbKdcOption.FORWARDABLE);
        }
        if (get(PROXIABLE)) {
            requestOptions.add(KrbKdcOption.PROXIABLE);
        }
        if (get(RENEWABLE)) {
            requestOptions.add(KrbKdcOption.RENEWABLE);
        }
    }
}
