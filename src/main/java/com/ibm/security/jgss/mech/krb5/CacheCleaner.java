package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The daemon thread that drops the buckets of replay caches unused for its period.
 */
class CacheCleaner extends Thread {

    boolean disabled;

    private final long period;

    // the name of each cache in use, with the time (ms) of its last check
    private final Map<String, Long> lastUse = new ConcurrentHashMap<>();

    /** A cleaner with a period in seconds. */
    CacheCleaner(int period) {
        // A daemon, so it never keeps the JVM running.
        setDaemon(true);
        // Seconds to milliseconds. The long multiply avoids int overflow for large periods.
        this.period = period * 1000L;
    }

    /** Records that the cache of a name was used at a time (ms). */
    void register(String name, long currentTime) {
        lastUse.put(name, currentTime);
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                // An interrupt ends the thread.
                return;
            }
            clean(System.currentTimeMillis());
        }
    }

    /** Drops the buckets of the caches not used for a period before a time (ms). */
    void clean(long now) {
        // This is the lock that readApReq holds while it checks replays, so buckets are never
        // dropped in the middle of a check.
        synchronized (ReplayCache.class) {
            HashMap caches = ReplayCache.getCaches();
            for (Iterator<Map.Entry<String, Long>> it = lastUse.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Long> entry = it.next();
                // With a 60 s period, a cache last used 30 s ago is kept.
                if (now - entry.getValue() < period) {
                    continue;
                }
                ReplayCache cache = (ReplayCache) caches.get(entry.getKey());
                if (cache != null) {
                    // The buckets are emptied, but the cache object stays in ReplayCache's map.
                    Arrays.fill(ReplayCache.getBuckets(cache), null);
                    ReplayCache.getDebug().out(Debug.OPTS_CAT_CONTEXT,
                            "replay cache " + entry.getKey() + " unused, buckets dropped");
                }
                // The name is forgotten until register records it again.
                it.remove();
            }
        }
    }
}
