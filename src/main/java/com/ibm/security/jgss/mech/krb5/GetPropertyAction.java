/*
 * Privileged action that reads one system property, whose name is fixed when the class loads; run
 * returns its value, or null when it is unset.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class GetPropertyAction implements PrivilegedAction {

    private static String propertyName;
    
    // the property name is stored masked
    static {
		char[] ca = "".toCharArray();
		for (int x = 0; x < ca.length; ++x) {
			int k1;
			switch (x % 5) {
			case 0:  k1 = 0x2f;  break;
			case 1:  k1 = 0x73;  break;
			case 2:  k1 = 0x1a;  break;
			case 3:  k1 = 0x74;  break;
			default: k1 = 0x48;  break;
			}
			ca[x] = (char)(ca[x] ^ k1);
		}
		propertyName = new String(ca).intern();
    }

    public Object run() {
	return System.getProperty(propertyName);
    }
}
