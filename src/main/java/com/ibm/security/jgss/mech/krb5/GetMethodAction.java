/*
 * Privileged action that looks up a public method by a name fixed when the class loads, on the
 * class passed to the constructor.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class GetMethodAction implements PrivilegedExceptionAction {
	final Class clazz;
    
    private static String methodName;

    // the method name is stored masked
    static {
		char[] ca = "".toCharArray();
		for (int x = 0; x < ca.length; ++x) {
			int k1;
			switch (x % 5) {
			case 0:  k1 = 0x4c;  break;
			case 1:  k1 = 0x6d;  break;
			case 2:  k1 = 0x1a;  break;
			case 3:  k1 = 0x3d;  break;
			default: k1 = 0x3e;  break;
			}
			ca[x] = (char)(ca[x] ^ k1);
		}
		methodName = new String(ca).intern();
    }

	GetMethodAction(Class clazz) {
		this.clazz = clazz;
	}
	
	public Object run() throws NoSuchMethodException {
		// No parameter types are passed, so only a public method taking no arguments matches; if
		// there is none, NoSuchMethodException propagates to the caller.
		return clazz.getMethod(methodName);
	}
}
