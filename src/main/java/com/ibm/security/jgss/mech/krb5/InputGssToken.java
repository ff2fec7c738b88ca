/*
 * Reads one GSS message token from a stream and passes its bytes to the inherited parseToken. The
 * constructor hands state, token id, message properties, role flag and key to MessageToken and
 * rejects a null stream, so readToken can rely on input being set. readToken also requires the
 * context to be established before it reads anything.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class InputGssToken extends MessageToken {

    private InputStream input = null;

    /**
     * Index 0 reports a null stream, 1 a failed read, and 2 a context that is not yet established.
     */
    private static String[] messages = new String[] {
        fromXorChars("".toCharArray()),
        fromXorChars("".toCharArray()),
        fromXorChars("".toCharArray()),
     };

    protected InputGssToken(int new_state, 
                            byte[] tok_id,
                            InputStream new_input,
                            MessageProp new_msg_prop,
                            int new_msg_token_id,
                            boolean new_isInitiator,
                            EncryptionKey new_key) throws GSSException {

        super(new_state, tok_id, new_msg_prop, new_msg_token_id, new_isInitiator, new_key);

        if (new_input != null)
            input = new_input;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[0]);
    } // end constructor

    @Override
    UnwrappedToken readToken() throws GSSException {
        // The current state is passed as a message argument, so the error shows which state was
        // found.
        if (state != Krb5Context.ESTABLISHED)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2],
                                            new Integer[] {new Integer(state)});

        // read the whole token into memory
        byte[] token = null;
        try {
            // readAllBytes blocks until end of stream, so everything up to the end is parsed as
            // one token.
            token = input.readAllBytes();
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
        }

        return parseToken(token);
    } // end readToken()

	// Strings are stored masked; this removes the mask.
	private static String fromXorChars(char[] xa) {
		int l = xa.length;
		for (int i = 0; i < l; ++i) {
			int k;
			switch (i % 5) {
			case 0:  k = 0x59;  break;
			case 1:  k = 0x56;  break;
			case 2:  k = 0x5e;  break;
			case 3:  k = 0x1d;  break;
			default: k = 0x4f;  break;
			}
			xa[i] = (char)(xa[i] ^ k);
		}
		return new String(xa).intern();
	}
} // end InputGssToken
