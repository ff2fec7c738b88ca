/*
 * Tests the acceptor replay cache directly, with hand-built authenticators and a set current time.
 * It checks which authenticators count as replays, how buckets behind the clock-skew window are
 * purged as the clock moves, and how the cleaner empties caches left unused. au wraps a library
 * Authenticator in the package's own type, and cache fetches a named cache and fixes its clock;
 * each test uses its own cache name, so entries do not cross between tests.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;

import java.util.HashMap;

import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.junit.jupiter.api.Test;

class ReplayCacheTest {

    // a fixed time (ms); the caches keep the default clock skew of 300 s, 5 s buckets
    private static final long T = 1_700_000_000_000L;

    private static Authenticator au(String client, long time, int usec, int seqNumber) {
        org.apache.kerby.kerberos.kerb.type.ap.Authenticator au =
                new org.apache.kerby.kerberos.kerb.type.ap.Authenticator();
        au.setCname(new PrincipalName(client));
        au.setCrealm("EXAMPLE.COM");
        au.setCtime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(time));
        au.setCusec(usec);
        au.setSeqNumber(seqNumber);
        return new Authenticator(au);
    }

    private static ReplayCache cache(String name, long now) throws Exception {
        ReplayCache cache = ReplayCache.getCache(name);
        cache.setCurrentTime(new KerberosTime(now));
        return cache;
    }

    @Test
    void replay_sameClientTimeAndContent() throws Exception {
        ReplayCache cache = cache("replay@EXAMPLE.COM", T);
        assertFalse(cache.checkReplay(au("alice", T, 1, 7)));
        // The same client, time, microseconds and content is a replay.
        assertTrue(cache.checkReplay(au("alice", T, 1, 7)));
        assertFalse(cache.checkReplay(au("alice", T, 2, 7)), "other microseconds");
        assertFalse(cache.checkReplay(au("bob", T, 1, 7)), "other client");
        // Entries with the same key but different content are kept apart, so this one is new.
        assertFalse(cache.checkReplay(au("alice", T, 1, 8)), "same key, other content");
        // The entry from the other-microseconds check was stored, so repeating it is now a replay.
        assertTrue(cache.checkReplay(au("alice", T, 2, 7)));
    }

    @Test
    void purge_bucketsBehindTheWindow() throws Exception {
        ReplayCache cache = cache("purge@EXAMPLE.COM", T);
        // 295 s before now is just inside the 300 s skew, and 60 s ahead falls in a later bucket.
        assertFalse(cache.checkReplay(au("alice", T - 295_000, 0, 1)));
        assertFalse(cache.checkReplay(au("alice", T + 60_000, 0, 1)));
        // 20 s later: the first four buckets leave the window
        cache.setCurrentTime(new KerberosTime(T + 20_000));
        // The future entry survives the move, so it is still a replay.
        assertTrue(cache.checkReplay(au("alice", T + 60_000, 0, 1)));
        // The old entry's bucket was dropped, so it counts as new and is stored again.
        assertFalse(cache.checkReplay(au("alice", T - 295_000, 0, 1)));
        // less than the reset threshold: nothing is purged
        cache.setCurrentTime(new KerberosTime(T + 25_000));
        // Only 5 s after the previous move, the entry stored at the last check is still present.
        assertTrue(cache.checkReplay(au("alice", T - 295_000, 0, 1)));
    }

    @Test
    void cleaner_dropsTheBucketsOfUnusedCaches() throws Exception {
        ReplayCache unused = cache("unused@EXAMPLE.COM", T);
        ReplayCache used = cache("used@EXAMPLE.COM", T + 500_000);
        assertFalse(unused.checkReplay(au("alice", T, 0, 1)));
        assertFalse(used.checkReplay(au("alice", T + 500_000, 0, 1)));
        // With 600 as the limit, cleaning at T + 600 s finds unused registered 600 s earlier and
        // used only 100 s earlier, so only unused is emptied.
        CacheCleaner cleaner = new CacheCleaner(600);
        cleaner.register("unused@EXAMPLE.COM", T);
        cleaner.register("used@EXAMPLE.COM", T + 500_000);
        cleaner.clean(T + 600_000);
        // Every bucket of the cleaned cache is null afterwards.
        for (HashMap bucket : ReplayCache.getBuckets(unused)) {
            assertNull(bucket);
        }
        // Its entry is gone, so the same authenticator counts as new again.
        assertFalse(unused.checkReplay(au("alice", T, 0, 1)));
        assertTrue(used.checkReplay(au("alice", T + 500_000, 0, 1)));
    }
}
