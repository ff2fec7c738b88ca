/*
 * Unwraps GSS tokens read from an InputStream. The constructor passes the context state, message
 * properties, message number, mode, subkey and token number to TokenUnwrapper, and it requires a
 * non-null stream. unwrap first checks that the context is established. It then reads one
 * ThreePartMessage from the stored stream and hands it to the inherited unwrapMessage.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamUnwrapper extends TokenUnwrapper {

	private InputStream stream;

 	protected StreamUnwrapper(int contextState, 
	                          InputStream stream,
	                          MessageProp 
	                          msgProp,
	                          int msgNumber,
	                          boolean isMsgMode,
	                          EncryptionKey subkey,
	                          TokenNumber thisTokenNumber)
	  throws GSSException {

    super(contextState, msgProp, msgNumber, isMsgMode, subkey, thisTokenNumber);

    // A null stream is rejected while the object is being built, with a GSSException FAILURE that
    // uses the first message.
    if (stream != null) {
      this.stream = stream;
    } else {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
    }
  }

  @Override
  UnwrappedToken unwrap() throws GSSException {
    // A token can be unwrapped only when tokenState equals Krb5Context.ESTABLISHED. In any other
    // state, the state value is reported as the argument of the second message.
    if (tokenState != Krb5Context.ESTABLISHED) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] { new Integer(tokenState) });
    }

    ThreePartMessage msg = readMessage(this.stream);
    return unwrapMessage(msg);
  }
  
	private static String messages[];
	
	static{
    	
    	// Both messages are built once when the class loads. Index 0 reports a null stream and
    	// index 1 reports a wrong context state.
    	messages =
    		new String[] {
    	decodeString("".toCharArray()),
    	decodeString("".toCharArray())
    	};
    }

	/**
	 * Changes the array in place, XORing each char with one of five fixed values chosen by its
	 * index mod 5, and returns the interned String.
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
        		ac[k1] = (char)(ac[k1] ^ (char)0x9);
        		break;
        	case 3:
        		ac[k1] = (char)(ac[k1] ^ (char)0x55);
        		break;
        	case 0:
        		ac[k1] = (char)(ac[k1] ^ (char)0x58);
        		break;
        	case 2:
        		ac[k1] = (char)(ac[k1] ^ (char)0x21);
        		break; 
        	default:
        		ac[k1] = (char)(ac[k1] ^ (char)0x1e);
        		break;        		
        	} 
        	index++;
        }
	    return new String(input).intern();
	}
}
