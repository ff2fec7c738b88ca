/*
 * Keeps a Kerberos key as a private copy of its bytes, with its encryption type number and an
 * optional version number, and converts it to and from Kerby's key type. The password constructors
 * derive the bytes with Kerby's string-to-key for the chosen type. When no type is given they use
 * AES256-CTS-HMAC-SHA1-96. Any Kerby failure comes back as this package's KrbException.
 */
package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * A Kerberos key: its bytes, its encryption type and its version number, if known.
 */
public class EncryptionKey {

    /**
     * Used by the two-argument password constructor when the caller names no encryption type.
     */
    private static final int DEFAULT_ETYPE = EncryptionType.AES256_CTS_HMAC_SHA1_96.getValue();

    private final byte[] keyBytes;

    private final int etype;

    /**
     * Null when the version is unknown; toKerbyKey picks its Kerby constructor by this.
     */
    private final Integer kvno;

    public EncryptionKey(byte[] keyBytes, int etype, Integer kvno) {
        // The array is cloned here and in getBytes, so neither the caller's later writes nor a
        // reader's edits change the key.
        this.keyBytes = keyBytes.clone();
        this.etype = etype;
        this.kvno = kvno;
    }

    public EncryptionKey(org.apache.kerby.kerberos.kerb.type.base.EncryptionKey key) {
        this(key.getKeyData(), key.getKeyType().getValue(), key.getKvno());
    }

    public EncryptionKey(String password, String salt) throws KrbException {
        this(password, salt, DEFAULT_ETYPE);
    }

    /**
     * The key that the string-to-key function of the encryption type makes.
     */
    public EncryptionKey(String password, String salt, int etype) throws KrbException {
        // The key is derived in a static helper because a this() call must come first and cannot
        // be preceded by a try block.
        this(stringToKey(password, salt, etype));
    }

    private static org.apache.kerby.kerberos.kerb.type.base.EncryptionKey stringToKey(String password, String salt,
            int etype) throws KrbException {
        try {
            return EncryptionHandler.string2Key(password, salt, null, EncryptionType.fromValue(etype));
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            // The Kerby error keeps its protocol code and becomes the cause of the new exception.
            throw new KrbException(e);
        }
    }

    public org.apache.kerby.kerberos.kerb.type.base.EncryptionKey toKerbyKey() {
        // A null version uses the two-argument Kerby constructor, so no version number is
        // attached.
        return kvno == null
                ? new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(etype, keyBytes)
                : new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(etype, keyBytes, kvno);
    }

    public byte[] getBytes() {
        return keyBytes.clone();
    }

    public int getEType() {
        return etype;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }
}
