/*
 * Reads a boolean system property as a PrivilegedAction so the read can run under
 * AccessController.doPrivileged. The property name is computed once when the class loads. run
 * returns true only when the property is set to "true", ignoring case.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class BooleanPropertyAction implements PrivilegedAction {
  private static String propertyName;

  BooleanPropertyAction() {
  }

  static {
    propertyName = decodeString("".toCharArray());
  }

	/**
	 * Changes the array in place, XORing each char with a value picked by its index mod 5, and
	 * returns the interned result.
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
        		ac[k1] = (char)(ac[k1] ^ (char)0x64);
        		break;
        	case 3:
        		ac[k1] = (char)(ac[k1] ^ (char)0x8);
        		break;
        	case 0:
        		ac[k1] = (char)(ac[k1] ^ (char)0x35);
        		break;
        	case 2:
        		ac[k1] = (char)(ac[k1] ^ (char)0x3f);
        		break; 
        	default:
        		ac[k1] = (char)(ac[k1] ^ (char)0x31);
        		break;        		
        	} 
        	index++;
        }
	    return new String(input).intern();
	}
  public Object run() {
    return new Boolean(Boolean.getBoolean(propertyName));
  }
}
