package com.ibm.security.jgss.mech.krb5;

/**
 * A token read in its three parts: the header, the body (rotated back where the header's RRC
 * says so) and the trailer, which is the checksum of a token without confidentiality and empty
 * for a sealed one, whose body is all ciphertext.
 */
class ThreePartMessage {

    final byte[] header;

    final byte[] body;

    /**
     * readMessage gives an empty array here, not null, for a sealed token.
     */
    final byte[] trailer;

    ThreePartMessage(byte[] header, byte[] body, byte[] trailer) {
        this.header = header;
        this.body = body;
        this.trailer = trailer;
    }
}
