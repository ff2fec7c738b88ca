package com.ibm.security.krb5.internal.crypto;

/**
 * The base of an encryption type: its numbers and sizes.
 */
public abstract class EncryptionTypeBase {

    public abstract int eType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract int blockSize();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int checksumType();

    public abstract int checksumSize();
}
