/*
 * Builds the key a replay cache uses to store one Kerberos authenticator. The key is the client
 * principal name, with the authenticator's realm filled in when the name has none, followed by the
 * authenticator's time in milliseconds and its microsecond field. hashCode, equals and toString
 * all work on that one string, so two authenticators with the same client and the same time and
 * microseconds are treated as the same entry.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Authenticator;

import org.ietf.jgss.GSSException;

class AuthenticatorKey {
    final ReplayCache cache;
    String key;

    /**
     * Calculate the hashCode
     * @return hashCode of the clientName+time+uSec
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Check equality of two AuthenticatorKeys
     * @param obj an AuthenticatorKey
     * @return true if equals
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AuthenticatorKey) {
            return key.equals(((AuthenticatorKey)obj).key);
        }
        return false;
    }

    /**
     * Textual representation of the AuthenticatorKey
     * @return the representation as clientName+time+uSec
     */
    @Override
    public String toString() {
        return key;
    }

    AuthenticatorKey(ReplayCache cache, Authenticator au) throws GSSException {
        this.cache = cache;
        try {
            // fill in the authenticator's realm when the client name has none
            PrincipalName clientName = ((PrincipalName) au.getClient().clone());
            if (clientName.getRealm() == null) {
                clientName.setRealm(au.getRealm());
            }
            // The parts are joined with no separator, so a time of 1000 ms and a microsecond value
            // of 5 give a key ending in 10005.
            key = clientName.toString() + "" +
                    au.getTime().getTime() + "" + au.getMicroSeconds();
        } catch (Exception e) {
            // Any exception while building the key, such as a missing client or time, is reported
            // as a GSSException FAILURE that carries the exception's text as its argument.
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessage, new String[] {e.toString()});
        }
    }
    
    private static String errorMessage;
    
    static
    {
    	// The message is computed once, when the class loads, and shared by every instance.
    	errorMessage = decodeString("".toCharArray());
    }

	/**
	 * Changes the given array in place: each char is XORed with one of five fixed values picked by
	 * its index mod 5. The result is returned as an interned String.
	 */
	private static String decodeString(char input[])
	{
		int index = 0;
		for (boolean skipIt = false; skipIt || index < input.length; skipIt = false)
        {
			char ac[] = input;
			int k1 = index;
        	switch (index % 5) {
        	case 1: 
        		ac[k1] = (char)(ac[k1] ^ (char)0x52);
        		break;
        	case 3:
        		ac[k1] = (char)(ac[k1] ^ (char)0x6d);
        		break;
        	case 0:
        		ac[k1] = (char)(ac[k1] ^ (char)0x5);
        		break;
        	case 2:
        		ac[k1] = (char)(ac[k1] ^ (char)0x4a);
        		break; 
        	case 4:
        	default:
        		ac[k1] = (char)(ac[k1] ^ (char)0x31);
        		break;        		
        	} 
        	index++;
        }
	    return new String(input).intern();
	}
}
