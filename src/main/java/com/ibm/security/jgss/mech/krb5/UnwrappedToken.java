package com.ibm.security.jgss.mech.krb5;

/**
 * What a token holds once it is checked.
 */
class UnwrappedToken {

    /** The 16 octets of the token's header. */
    final byte[] header;

    /** The token's flags (SentByAcceptor, Sealed, AcceptorSubkey). */
    final int flags;

    /** The sender's sequence number. */
    final long seqNumber;

    /** The message of a wrap token, the checksum of a MIC token. */
    final byte[] data;

    /**
     * The arrays are kept as given, not copied, so changing them changes the token.
     */
    UnwrappedToken(byte[] header, int flags, long seqNumber, byte[] data) {
        this.header = header;
        this.flags = flags;
        this.seqNumber = seqNumber;
        this.data = data;
    }
}
