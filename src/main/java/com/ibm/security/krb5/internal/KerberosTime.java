/*
 * Holds a Kerberos time as a fixed count of milliseconds, given directly or taken from Kerby's
 * KerberosTime.
 */
package com.ibm.security.krb5.internal;

/**
 * A Kerberos time, in milliseconds.
 */
public class KerberosTime {

    private final long time;

    public KerberosTime(long time) {
        this.time = time;
    }

    public KerberosTime(org.apache.kerby.kerberos.kerb.type.KerberosTime time) {
        this(time.getTime());
    }

    public long getTime() {
        return time;
    }
}
