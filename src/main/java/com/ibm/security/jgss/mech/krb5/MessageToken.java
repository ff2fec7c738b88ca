package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A per-message token of RFC 4121.
 */
abstract class MessageToken {

    protected int state;

    protected MessageToken(int state, byte[] tokId, MessageProp msgProp, int msgTokenId, boolean isInitiator,
            EncryptionKey key) throws GSSException {
        throw new UnsupportedOperationException();
    }

    abstract UnwrappedToken readToken() throws GSSException;

    UnwrappedToken parseToken(byte[] token) throws GSSException {
        throw new UnsupportedOperationException();
    }
}
