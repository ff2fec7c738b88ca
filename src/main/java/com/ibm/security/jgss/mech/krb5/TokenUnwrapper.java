package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Reads and unwraps a wrap token of RFC 4121.
 */
abstract class TokenUnwrapper {

    protected int tokenState;

    protected TokenUnwrapper(int contextState, MessageProp msgProp, int msgNumber, boolean isMsgMode,
            EncryptionKey subkey, TokenNumber thisTokenNumber) throws GSSException {
        throw new UnsupportedOperationException();
    }

    abstract UnwrappedToken unwrap() throws GSSException;

    ThreePartMessage readMessage(InputStream stream) throws GSSException {
        throw new UnsupportedOperationException();
    }

    UnwrappedToken unwrapMessage(ThreePartMessage msg) throws GSSException {
        throw new UnsupportedOperationException();
    }
}
