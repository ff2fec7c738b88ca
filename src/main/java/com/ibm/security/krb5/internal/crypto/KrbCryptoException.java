/*
 * Crypto failure type that passes one class name, decoded once when the class loads, to
 * KrbException together with either an argument array or a flag saying arguments are unavailable.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {

   private static final long serialVersionUID = 2197903121180605165L;
   
   private static final String className;

   static {
      className = decodeString(toXorChars(""));
   }
   
   public KrbCryptoException(String id,Object[] args) {
      super(className, id, args);
   }

   public KrbCryptoException(String id,boolean argsNotAvailable) {
      super(className, id, argsNotAvailable);
   }
   private static char[] toXorChars(String s) {
      return s.toCharArray();
   }
   /**
    * Same in-place five-key cycle as in Des3EType, with its own keys and no one-character step.
    */
   private static String decodeString(char[] chars) {
      for(int i = 0; i < chars.length; ++i) {
            switch(i % 5) {
               case 0: chars[i] ^= ((int)'y'); break;
      		case 1: chars[i] ^= ((int)'X'); break;
      		case 2: chars[i] ^= ((int)'\017'); break;
      		case 3: chars[i] ^= ((int)'K'); break;
      		default: chars[i] ^= ((int)'M'); break;
      	}
        }
      return new String(chars).intern();
   }
}
