package com.ibm.security.jgss.mech.krb5;

/**
 * The daemon thread that drops the buckets of replay caches unused for its period.
 */
class CacheCleaner extends Thread {

    boolean disabled;

    CacheCleaner(int period) {
        setDaemon(true);
    }

    void register(String name, long currentTime) {
        throw new UnsupportedOperationException();
    }
}
