package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.IOException;
import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;

import org.ietf.jgss.GSSException;

class ReplayCache {

    static final private HashMap caches = new HashMap();

    private static Debug debug = new Debug();
    
    private String name = null;
    
    static int clockSkew;
    private int head;
    private long startTime;
    private long currentTime;
    private int bucketCount;
    private int resetThreshold;
    private int bucketSize;
    private HashMap buckets[];

    private static CacheCleaner cleaner;

    static {
        Config config = null;
        try {
            config = Config.getInstance();
            clockSkew = config.getDefaultIntValue(decodeString(toXorChars("")), decodeString(toXorChars("")));
            if (clockSkew == Integer.MIN_VALUE) {
                clockSkew = 300;
            }
        } catch (KrbException e) {
            clockSkew = 300;
        }

    	boolean noCleanerThread = false;
    	try {
    		noCleanerThread = ((Boolean) AccessController.doPrivileged(new BooleanPropertyAction())).booleanValue();
    	} catch (Exception e) {
    		noCleanerThread = false;
    	}
    	
    	/* run the cleaner thread unless the system property is set */
    	cleaner = new CacheCleaner(clockSkew*2);
    	if (!noCleanerThread) {
    		cleaner.setPriority(Thread.currentThread().getPriority() - 1);
    		cleaner.setDaemon(true);
    		cleaner.start();
    	}
    	else
    		cleaner.disabled = true;
    }

    private ReplayCache(String name)
    {
        this.name= name;
        // Initial state is empty.
        head = 0;

        // 'reset threshold' in milliseconds to adjust head
        resetThreshold = 10 * 1000;

        // 5 seconds bucket size; a 10 minute starting window will
        // have 122 buckets.
        bucketSize = 5 * 1000;
        double occupiedBuckets = (clockSkew * 2000.0 / bucketSize + 2.0);
        bucketCount = 2 * clockSkew * 1000 / bucketSize + 2; // bucketSize is
        // hard-coded to
        // 5000.
        if (occupiedBuckets > bucketCount)
            bucketCount++;

        buckets = new HashMap[bucketCount];

        caches.put(name, this);
        
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[17]
                + bucketCount);
    }

    static ReplayCache getCache(String name) throws GSSException {
        if(name == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);

        ReplayCache cache = (ReplayCache)caches.get(name);
        if (cache == null) {
            // If not found, make a new one.
            cache = new ReplayCache(name);
        }
        return cache;
    }

    /**
     * Set the system time for the cache.
     */
    void setCurrentTime(KerberosTime d) {
        currentTime = d.getTime();
    }    
    
    /**
     * Checks if a query is the same as a cached item. If not, cache it.
     * @return true if the query is a replay.
     */
    boolean checkReplay(Authenticator au) throws GSSException {

        debug.out(Debug.OPTS_CAT_CONTEXT, strings[9] + au.getTime().getTime() + strings[2] + currentTime);

    	if (au == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5]);

        if (!cleaner.disabled)
            registerCleaner();

        // Initialization - no entry has been added yet
        if (startTime == 0) {
            startTime = currentTime - clockSkew * 1000;
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[12]
                    + startTime);

            // Always starts purge from head
            head = 0;

            int index = (int) ((au.getTime().getTime() - startTime) / bucketSize);
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[1]
                    + au.getTime().getTime() + strings[4] + index
                    + "");
            buckets[index] = new HashMap();
            buckets[index].put(new AuthenticatorKey(this, au), au);
            return false;
        }

        // Fail when current time is behind one of the entries
        long advance = currentTime - clockSkew * 1000 - startTime;
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[10]
                + advance + strings[11]
                + (advance / bucketSize));
        if (advance >= resetThreshold) {
            // The head bucket should be purged. Note if current time
            // advances so much that almost all buckets should be
            // purged, it will be reset in purgeBuckets().
            purgeBuckets((int) (advance / bucketSize));
        }

        debug.out(Debug.OPTS_CAT_CONTEXT, strings[3] + au.getTime().getTime());

        long diff = au.getTime().getTime() - startTime;
        int index = ((int) (diff / bucketSize) + head) % bucketCount;
        // The index to store this object in cache.
        AuthenticatorKey k = new AuthenticatorKey(this, au);
        // The key to store this object in cache.

        debug.out(Debug.OPTS_CAT_CONTEXT, strings[6] + index + strings[7] + diff);

        if (buckets[index] != null) {
            if (buckets[index].containsKey(k)) {
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[8] + k);

                // Replay - the exactly same object

                Authenticator cachedAuthenticator = (Authenticator) buckets[index].get(k);
                byte[] cachedEncoding = null;
                byte[] encoding = null;
                try {
                    cachedEncoding = cachedAuthenticator.asn1Encode();
                    encoding = au.asn1Encode();
                } catch (Asn1Exception ae) {
                    // an encoding that failed stays null
                } catch (IOException e1) {
                    // an encoding that failed stays null
                }

                if (cachedEncoding == null || encoding == null || Arrays.equals(cachedEncoding, encoding)) {
                    debug.out(Debug.OPTS_CAT_CONTEXT, strings[8] + k);
                    return (true);
                }
                return(false);
            } else { 
                buckets[index].put(k, au);
                return false;
            }
        }

        // the bucket has not been used, setup and add it

        // -- there aren't any objects in this bucket yet
        buckets[index] = new HashMap();
        buckets[index].put(k, au);
        return false;
    }

    String getName() {
    	return name;
    }

    /**
     * Registers this cache with the cleaner thread.
     */
    private void registerCleaner() {
        cleaner.register(name, currentTime);
    }   
    
    /**
     * purge buckets when needed.
     * 
     * @param bucketsAdvanced
     *            number of buckets to shift
     */
    private void purgeBuckets(int bucketsAdvanced) {

        int purgeAll;

        // Shift enough buckets
        if (bucketsAdvanced >= bucketCount)
            purgeAll = bucketCount;
        else 
            purgeAll = bucketsAdvanced;
        
        // Clean all buckets that should be abandoned
        for (int i = 0; i < purgeAll; i++) {
            int index = (head + i) % bucketCount;
            if (buckets[index] != null) {
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[14]
                        + index + "");
                buckets[index].clear();
                buckets[index] = null;
            }
        }

        // Point head to the last bucket before currentTime
        if (bucketsAdvanced >= bucketCount) {
            startTime = currentTime - clockSkew * 1000;
            head = 0;
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[16]
                    + startTime);
        } else {
            startTime += bucketSize * purgeAll;
            head = (head + purgeAll) % bucketCount;
            // keep the head pointing to the first bucket
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[13]
                    + head + strings[15]
                    + startTime);
        }
    }

    static Debug getDebug() {
        return debug;
    }
    
    static HashMap getCaches(){
        return caches;
    }
    
    static HashMap[] getBuckets(ReplayCache replayCache){
        return replayCache.buckets;
    }

    private static char[] toXorChars(String primary) {
		char chars[] = primary.toCharArray();
    	if (chars.length == 1) {
    		chars[0] = (char)(chars[0] ^ (char)0xf);
    	}
    	return chars;
    }

	private static String decodeString(char input[])
	{
		int index = 0;
		for (boolean skipIt = false; skipIt || index < input.length; skipIt = false)
        {
			char ac[] = input;
			int k1 = index;
        	switch (index % 5) {
        	case 1: 
        		ac[k1] = (char)(ac[k1] ^ (char)0xa);
        		break;
        	case 3:
        		ac[k1] = (char)(ac[k1] ^ (char)0x7c);
        		break;
        	case 0:
        		ac[k1] = (char)(ac[k1] ^ (char)0x10);
        		break;
        	case 2:
        		ac[k1] = (char)(ac[k1] ^ (char)0x20);
        		break; 
        	case 4:
        	default:
        		ac[k1] = (char)(ac[k1] ^ (char)0xf);
        		break;        		
        	} 
        	index++;
        }
	    return new String(input).intern();
	}

	private static String strings[] = {
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),

			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),

			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
	};
	
}
