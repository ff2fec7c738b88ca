/*
 * Implements Kerberos triple-DES encryption with per-usage key derivation and an HMAC-style
 * integrity tag, plus password-to-key conversion. For encrypt and decrypt, the 4-byte usage number
 * plus a selector byte is folded to an 8-byte constant. deriveKey encrypts that constant
 * repeatedly under the 24-byte base key to make a separate encryption key and integrity key.
 * encrypt prepends a random 8-byte confounder, zero-pads to the block size, encrypts with
 * des3encrypt and appends the 20-byte hmacSha1 tag of the padded plaintext; decrypt reverses this
 * and checks the tag. The only per-instance state is the decrypted buffer, and debug and error
 * texts come from a static strings table built at class load.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionTypeBase {

   /**
    * Usage numbers suited to the usage argument of encrypt and decrypt; each usage gives its own
    * key pair because it forms the leading four bytes of the derivation constant.
    */
   public static final int KD_AS_REQ_PA_ENC_TS = 1;
   public static final int KD_KDC_REP_TICKET = 2;
   public static final int KD_AS_REP_ENCPART = 3;
   public static final int KD_TGS_REQ_AD_SESSKEY = 4;
   public static final int KD_TGS_REQ_AD_SUBKEY = 5;
   public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
   public static final int KD_TGS_REQ_AUTH = 7;
   public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
   public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
   public static final int KD_AP_REQ_AUTH_CKSUM = 10;
   public static final int KD_AP_REQ_AUTH = 11;
   public static final int KD_AP_REP_ENCPART = 12;
   public static final int KD_KRB_PRIV_ENCPART = 13;
   public static final int KD_KRB_CRED_ENCPART = 14;
   public static final int KD_KRB_SAFE_CKSUM = 15;
   public static final int KD_APP_DATA_ENCRYPT = 16;
   public static final int KD_APP_DATA_CKSUM = 17;
   public static final int KD_KRB_ERROR_CKSUM = 18;
   public static final int KD_AD_KDCISSUED_CKSUM = 19;
   public static final int KD_AD_MTE = 20;
   public static final int KD_AD_ITE = 21;
   public static final int KD_GSS_DES_WRAP = 22;
   public static final int KD_GSS_DES_MIC = 23;
   public static final int KD_GSS_DES_SEQ = 24;
   public static final byte KD_CHECKSUM = -103;//((int)0x99)
   /**
    * Fifth byte of the derivation constant: KD_ENCRYPTION selects the encryption key KE,
    * KD_INTEGRITY the integrity key KI; with usage 2 the constants are 00 00 00 02 AA and 00 00 00
    * 02 55.
    */
   public static final byte KD_ENCRYPTION = -86;//((int)0xaa)
   public static final byte KD_INTEGRITY = 85;//((int)0x55)
   /**
    * A triple-DES key is 24 bytes, three 8-byte DES keys each built by makeKey from 7 folded
    * bytes, hence NFOLD_SIZE of 21.
    */
   public static final int KEY_SIZE = 24;
   public static final int NFOLD_SIZE = 21;
   public static final int BLOCK_SIZE = 8;
   public static final int SHA1_DIGEST_SIZE = 20;
   /**
    * Message and algorithm texts referred to by index throughout the class, filled in by the
    * static block before any method runs.
    */
   private static String[] strings;
   /**
    * Constant handed to deriveKey as the last step of stringToKey.
    */
   private static final byte[] KERBEROS = new byte[] {
   };
   /**
    * All-zero IV used wherever a caller passes a null iv.
    */
   private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
   /**
    * Output of the most recent successful decrypt on this instance; it still holds any zero
    * padding that encrypt added.
    */
   private byte[] decrypted = null;
   private static String DES3 = null;

   static {
      // Each entry is decoded by toXorChars then decodeString; methods refer to entries by
      // position, so the order of this array must be kept.
      DES3 = decodeString(toXorChars(""));
      strings = new String[] {
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars("")),
               decodeString(toXorChars(""))
      };
   }

   public int eType() {
      return 0x10;
   }

   /**
    * Ignores its argument and returns the plaintext kept by the last successful decrypt, or null
    * before one has succeeded.
    */
   public final byte[] decryptedData(byte[] arg1) {
      return decrypted;
   }

   /**
    * The confounder is one cipher block, which decrypt strips from the front of the plaintext.
    */
   public int confounderSize() {
      return BLOCK_SIZE;
   }

   public int minimumPadSize() {
      return 0;
   }

   public int blockSize() {
      return BLOCK_SIZE;
   }

   public byte[] calculateChecksum(byte[] arg1,int arg2) throws KrbCryptoException {
      return null;
   }

   public int checksumSize() {
      return -1;
   }

   public int checksumType() {
      return -1;
   }

   public int keyType() {
      return 0x10;
   }

   public int keySize() {
      return KEY_SIZE;
   }

   /**
    * The encrypt and decrypt forms without a usage number are not supported; each goes to
    * throwUnsupportedOperationException with strings[6].
    */
   public final byte[] encrypt(byte[] arg1,byte[] arg2,byte[] arg3) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[6]);
      return null;
   }

   public final void decrypt(byte[] arg1,byte[] arg2,byte[] arg3) throws KrbApErrException,KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[6]);
   }

   public final byte[] encrypt(byte[] arg1,byte[] arg2) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[6]);
      return null;
   }

   public final void decrypt(byte[] arg1,byte[] arg2) throws KrbApErrException,KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[6]);
   }

   /**
    * Same as the four-argument decrypt with a null iv, which becomes ZERO_IV.
    */
   public final void decrypt(byte[] cipherText,byte[] keyBytes,int usage) throws KrbApErrException,KrbCryptoException {
      decrypt(cipherText,keyBytes,null,usage);
   }

   /**
    * Expects ciphertext followed by a 20-byte tag and a 24-byte base key; on success sets
    * decrypted, and on a tag mismatch throws KrbApErrException(31).
    */
   public final void decrypt(byte[] cipherText,byte[] keyBytes,byte[] iv,int usage) throws KrbApErrException,KrbCryptoException {
      if (Krb5Debug.on(Krb5Debug.CRYPTO))
         (new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0])).out(
                  Krb5Debug.CRYPTO,
                  DES3 + strings[13] + usage
         );
      checkInputs(cipherText,keyBytes,iv,usage);
      // The trailing 20 bytes are the tag, so shorter input cannot hold one.
      if (cipherText.length < SHA1_DIGEST_SIZE)
         I18NException.throwIllegalArgumentException(strings[14]);
      if (iv == null)
         iv = ZERO_IV;
      byte[] KE = null;
      byte[] KI = null;
      try {
         // Bytes 0-3 take the usage, most significant byte first; byte 4 is set to the selector
         // before each deriveKey call, so one array serves both keys.
         byte[] UBytes = new byte[5];
         intToBytesMSBF(usage,UBytes);
         // Example: a 44-byte input splits into 24 bytes of ciphertext and a 20-byte tag.
         int len = cipherText.length - SHA1_DIGEST_SIZE;
         byte[] ciphertext = new byte[len];
         System.arraycopy(cipherText,0,ciphertext,0,len);
         UBytes[4] = KD_ENCRYPTION;
         // KE is needed to decrypt; KI is derived afterward from the same usage bytes with only
         // byte 4 changed.
         KE = deriveKey(keyBytes,UBytes);
         byte[] plaintext = des3encrypt(ciphertext,iv,KE,Cipher.DECRYPT_MODE);
         byte[] receivedChecksum = new byte[SHA1_DIGEST_SIZE];
         System.arraycopy(cipherText,len,receivedChecksum,0,SHA1_DIGEST_SIZE);
         UBytes[4] = KD_INTEGRITY;
         KI = deriveKey(keyBytes,UBytes);
         // The tag covers the whole decrypted block, confounder and padding included, matching
         // what encrypt signs.
         byte[] computedChecksum = hmacSha1(plaintext,KI);
         // MessageDigest.isEqual compares the full arrays rather than stopping at the first
         // differing byte.
         if (MessageDigest.isEqual(computedChecksum,receivedChecksum) == false) {
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
               Krb5Debug krbDebug = new Krb5Debug(
                        strings[2] + Thread.currentThread().getName() + strings[0]
               );
               krbDebug.out(Krb5Debug.CRYPTO,DES3 + strings[10]);
               krbDebug.out(
                        Krb5Debug.CRYPTO,DES3 + strings[12]
                                 + new HexDumpEncoder().encodeBuffer(receivedChecksum)
               );
            }
            throw new KrbApErrException(31);
         }
         // The first BLOCK_SIZE bytes are the confounder; a plaintext shorter than that cannot
         // contain it.
         if (plaintext.length < BLOCK_SIZE)
            throw new KrbApErrException(
                     31,strings[15],null
            );
         // Only the confounder is dropped: from 24 decrypted bytes of a 13-byte message, 16
         // remain, the last 3 of them zero padding.
         byte[] tmp = new byte[plaintext.length - BLOCK_SIZE];
         System.arraycopy(plaintext,BLOCK_SIZE,tmp,0,tmp.length);
         this.decrypted = tmp;
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krbDebug = new Krb5Debug(
                     strings[2] + Thread.currentThread().getName() + strings[0]
            );
            krbDebug.out(Krb5Debug.CRYPTO,DES3 + strings[11]);
            krbDebug.out(Krb5Debug.CRYPTO,decrypted);
         }
      } catch (KrbCryptoException kre) {
         throw kre;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(),true);// rethrow
      } finally {
         if (KE != null)
            Arrays.fill(KE,(byte)0);
         if (KI != null)
            Arrays.fill(KI,(byte)0);
      }
   }

   /**
    * A null iv becomes ZERO_IV in the four-argument form.
    */
   public final byte[] encrypt(byte[] plaintext,byte[] keyBytes,int usage)
            throws KrbCryptoException {
      return encrypt(plaintext,keyBytes,null,usage);
   }

   /**
    * Returns ciphertext of confounder, message and padding followed by the 20-byte tag; each call
    * draws a fresh random confounder, so equal inputs give different outputs.
    */
   public final byte[] encrypt(byte[] plaintext,byte[] keyBytes,byte[] iv,int usage)
            throws KrbCryptoException {
      if (Krb5Debug.on(Krb5Debug.CRYPTO))
         (new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0])).out(
                  Krb5Debug.CRYPTO,
                  DES3 + strings[21] + usage
         );
      checkInputs(plaintext,keyBytes,iv,usage);
      if (iv == null)
         iv = ZERO_IV;
      byte[] KE = null;
      byte[] KI = null;
      try {
         byte[] UBytes = new byte[5];
         intToBytesMSBF(usage,UBytes);
         UBytes[4] = KD_ENCRYPTION;
         KE = deriveKey(keyBytes,UBytes);
         UBytes[4] = KD_INTEGRITY;
         KI = deriveKey(keyBytes,UBytes);

         /* Compute length of padding */
         int paddingLen = 0;
         // Example: a 13-byte message leaves remainder 5, so 3 zero bytes are added; 8 + 13 + 3 =
         // 24 bytes are encrypted and the result is 24 + 20 = 44 bytes. A multiple of 8, including
         // an empty message, gets no padding.
         int remainder = plaintext.length % BLOCK_SIZE;
         if (remainder != 0)
            paddingLen = BLOCK_SIZE - remainder;

         /* Generate a random array of bytes... the confounder */
         byte[] conf = RandomBytes.generate(BLOCK_SIZE);

         /* Build the plaintext */
         int len = conf.length + plaintext.length + paddingLen;
         byte[] paddedPlaintext = new byte[len];
         System.arraycopy(conf,0,paddedPlaintext,0,conf.length);
         System.arraycopy(plaintext,0,paddedPlaintext,conf.length,
                  plaintext.length);
         /* zero out padding bytes */
         if (paddingLen != 0)
            Arrays.fill(paddedPlaintext,conf.length + plaintext.length,
                     paddedPlaintext.length,(byte)0);

         // The tag is taken over the padded plaintext, not the ciphertext, which is what decrypt
         // recomputes after decrypting.
         byte[] ciphertext = des3encrypt(paddedPlaintext,iv,KE,
                  Cipher.ENCRYPT_MODE);
         byte[] checksum = hmacSha1(paddedPlaintext,KI);
         byte[] result = new byte[ciphertext.length + checksum.length];
         System.arraycopy(ciphertext,0,result,0,ciphertext.length);
         System.arraycopy(checksum,0,result,ciphertext.length,checksum.length);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krbDebug = new Krb5Debug(
                     strings[2] + Thread.currentThread().getName() + strings[0]
            );
            krbDebug.out(Krb5Debug.CRYPTO,DES3 + strings[22]);
            krbDebug.out(Krb5Debug.CRYPTO,result);
         }
         return result;
      } catch (KrbCryptoException kre) {
         throw kre;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(),true);// rethrow
      } finally {
         if (KE != null)
            Arrays.fill(KE,(byte)0);
         if (KI != null)
            Arrays.fill(KI,(byte)0);
      }
   }

   /**
    * Rejects a null input or key, a key that is not 24 bytes, and a non-null iv that is not 8
    * bytes; a null iv is allowed.
    */
   private void checkInputs(byte[] inputs,byte[] keyBytes,byte[] iv,int usage) {
      if (inputs == null)
         I18NException.throwIllegalArgumentException(strings[23]);
      if (keyBytes == null)
         I18NException.throwIllegalArgumentException(strings[17]);
      if (keyBytes.length != KEY_SIZE)
         I18NException.throwIllegalArgumentException(
                  strings[16],new Integer[] {
                           new Integer(KEY_SIZE),new Integer(keyBytes.length)}
         );
      if (iv != null && iv.length != BLOCK_SIZE)
         I18NException.throwIllegalArgumentException(
                  strings[24],new Integer[] {
                           new Integer(BLOCK_SIZE),new Integer(iv.length)}
         );
   }

   /**
    * Runs one cipher operation in the given mode over the whole input, using the transformation
    * and key algorithm named by strings[25] and strings[26]; input length rules are those of that
    * transformation, and any failure becomes a KrbCryptoException.
    */
   public static final byte[] des3encrypt(byte[] ptext,byte[] iv,byte[] key,
            int mode) throws KrbCryptoException {
      try {
         Cipher cipher = Cipher.getInstance(strings[25]);
         SecretKeySpec desKey = new SecretKeySpec(key,strings[26]);

         if (iv == null)
            iv = ZERO_IV;
         cipher.init(mode,desKey,new IvParameterSpec(iv),new SecureRandom());
         byte[] result = cipher.doFinal(ptext);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krbDebug = new Krb5Debug(
                     strings[2] + Thread.currentThread().getName() + strings[0]
            );
            krbDebug.out(Krb5Debug.CRYPTO,DES3 + strings[27]);
            krbDebug.out(Krb5Debug.CRYPTO,result);
         }
         return result;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(),true);
      }
   }

   /**
    * Computes a MAC over text with the algorithm named by strings[4] and rejects any result that
    * is not 20 bytes, since encrypt and decrypt split the tag at that fixed length.
    */
   static final byte[] hmacSha1(byte[] text,byte[] keyBytes)
            throws KrbCryptoException {
      SecretKeySpec key = null;
      byte[] result = null;
      try {
         Mac hmac = Mac.getInstance(strings[4]);
         key = new SecretKeySpec(keyBytes,strings[1]);

         hmac.init(key);
         hmac.update(text);
         result = hmac.doFinal();
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(),true);
      }
      if (result.length != SHA1_DIGEST_SIZE)
         throw new KrbCryptoException(
                  strings[3],new Integer[] {
                           new Integer(result.length),
                           new Integer(SHA1_DIGEST_SIZE)}
         );
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug krbDebug = new Krb5Debug(
                  strings[2] + Thread.currentThread().getName() + strings[0]
         );
         krbDebug.out(Krb5Debug.CRYPTO,DES3 + strings[5]);
         krbDebug.out(Krb5Debug.CRYPTO,result);
      }
      return result;
   }

   /**
    * Writes an integer into the first 4 bytes of a byte array in Most
    * Significant Byte First order.
    * 
    * @param h
    *           integer to convert.
    * @param buf
    *           array that receives the bytes.
    */
   static final void intToBytesMSBF(int h,byte[] buf) {
      // buf must hold at least 4 bytes; later bytes are untouched, which lets encrypt and decrypt
      // set byte 4 separately. Example: 258 gives 00 00 01 02.
      buf[0] = (byte)(h >>> 24);
      buf[1] = (byte)(h >>> 16);
      buf[2] = (byte)(h >>> 8);
      buf[3] = (byte)h;
   }

   /**
    * Returns a fresh 4-byte array in the same order; in deriveKey(int) that 4-byte result is
    * folded to 8 bytes by NFold.
    */
   private static final byte[] intToBytesMSBF(int h) {
      return new byte[] {
              (byte)(h >>> 24),
              (byte)(h >>> 16),
              (byte)(h >>> 8),
              (byte)h
      };
   }

   /**
    * Folds the password text to 21 bytes, expands them to a 24-byte key with makeKey, then derives
    * the final key from that with KERBEROS as the constant.
    */
   public static final byte[] stringToKey(String passwordText)
            throws KrbCryptoException {
      if (passwordText == null)
         I18NException.throwIllegalArgumentException(strings[7]);
      NFold nFoldString = new NFold(passwordText);
      byte[] nFoldBytes = nFoldString.fold(NFOLD_SIZE);
      byte[] tmpKey = makeKey(nFoldBytes);
      return deriveKey(tmpKey,KERBEROS);
   }

   public static final byte[] stringToKey(String passwordText,String saltText)
            throws KrbCryptoException {
      // A null salt gives the same key as the password alone; otherwise the salt is appended
      // directly to the password.
      if (saltText != null) {
         return stringToKey(passwordText + saltText);
      } else {
         return stringToKey(passwordText);
      }
   }

   public static final byte[] deriveKey(byte[] key,String constantText)
            throws KrbCryptoException {
      if (constantText == null)
         I18NException.throwIllegalArgumentException(strings[8]);
      byte[] constantBytes = null;
      try {
         // Encodes with the charset named by strings[9], falling back to the platform default
         // charset if that fails.
         constantBytes = constantText.getBytes(strings[9]);
      } catch (Exception e) {
         constantBytes = constantText.getBytes();
      }
      return deriveKey(key,constantBytes);
   }

   public static final byte[] deriveKey(byte[] key,int constantWord)
            throws KrbCryptoException {
      return deriveKey(key,intToBytesMSBF(constantWord));
   }

   /**
    * Makes 21 bytes by repeatedly encrypting an 8-byte constant under keyBytes with a zero IV,
    * feeding each output back as the next input, then expands them to 24 bytes with makeKey.
    */
   public static final byte[] deriveKey(byte[] keyBytes,byte[] constantBytes)
            throws KrbCryptoException {
      if (keyBytes == null)
         I18NException.throwIllegalArgumentException(strings[17]);
      if (constantBytes == null)
         I18NException.throwIllegalArgumentException(strings[8]);
      if (keyBytes.length != KEY_SIZE)
         I18NException.throwIllegalArgumentException(
                  strings[16],new Integer[] {
                           new Integer(KEY_SIZE),new Integer(keyBytes.length)}
         );

      byte[] myKeyBytes = null;
      byte[] plainBytes = null;
      byte[] derivedKey = new byte[NFOLD_SIZE];

      byte[] constBytes = null;
      // An 8-byte constant is copied because the loop overwrites constBytes with feedback, which
      // keeps the caller's array intact; any other length is folded to 8 bytes by NFold.
      if (constantBytes.length == BLOCK_SIZE) {
         constBytes = new byte[BLOCK_SIZE];
         System.arraycopy(constantBytes,0,constBytes,0,BLOCK_SIZE);
      } else {
         NFold constantNfolder = new NFold(constantBytes);
         constBytes = constantNfolder.fold(BLOCK_SIZE);
      }
      // Trace: at i=0 and i=8 chunkLen is 21 and 13, so whole 8-byte blocks are kept and fed back;
      // at i=16 chunkLen is 5, so 5 bytes complete the 21 and the loop breaks.
      for (int i = 0; i < NFOLD_SIZE; i = i + BLOCK_SIZE) {
         /* Encrypt iteration using 3DES using a null IV */
         plainBytes = des3encrypt(constBytes,null,keyBytes,
                  Cipher.ENCRYPT_MODE);
         int chunkLen = NFOLD_SIZE - i;
         if (chunkLen <= BLOCK_SIZE) {
            /* If partial block needed, use only those bytes. */
            System.arraycopy(plainBytes,0,derivedKey,i,chunkLen);
            break;
         } else {
            /* Use the whole block and feed it back as the next input */
            System.arraycopy(plainBytes,0,derivedKey,i,BLOCK_SIZE);
            System.arraycopy(plainBytes,0,constBytes,0,BLOCK_SIZE);
         }
      }
      // zero out derived data
      Arrays.fill(constBytes,(byte)0);
      // The loop runs at least once, so plainBytes holds the last block's output here.
      Arrays.fill(plainBytes,(byte)0);

      /* Convert the nfolded 21 byte string into a valid Triple Des Key */
      myKeyBytes = makeKey(derivedKey);

      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug krbDebug = new Krb5Debug(
                  strings[2] + Thread.currentThread().getName() + strings[0]
         );
         krbDebug.out(Krb5Debug.CRYPTO,DES3 + strings[18]);
      }
      return myKeyBytes;
   }

   /**
    * Convert a triple des key produced by NFold into a valid 3DES key.
    * 
    * @param nFoldBytes
    *           a byte array of 21 bytes, three groups of seven bytes.
    * @return a byte array consisting of 24 bytes.
    */
   private static final byte[] makeKey(byte[] nFoldBytes) {
      if (nFoldBytes == null)
         I18NException.throwIllegalArgumentException(strings[19]);
      if (nFoldBytes.length != NFOLD_SIZE)
         I18NException.throwIllegalArgumentException(
                  strings[20],new Integer[] {
                           new Integer(nFoldBytes.length),
                           new Integer(NFOLD_SIZE)}
         );
      byte[] keyBytes = new byte[KEY_SIZE];
      // Round i copies folded bytes i*7 to i*7+6 into key bytes i*8 to i*8+6; round 1, for
      // example, moves bytes 7-13 into slots 8-14.
      for (int i = 0; i < (KEY_SIZE / 8); i++) {
         System.arraycopy(nFoldBytes,i * 7,keyBytes,i * 8,7);
         // The eighth byte collects the low bit of each of the seven copied bytes, the bit of byte
         // k landing at bit k+1, leaving bit 0 clear before DesKeyParity.setParity is applied to
         // the 8 bytes at i*8. If only the first copied byte is odd, this byte is 0x02.
         keyBytes[((i * 8) + 7)] =
                  (byte)(((keyBytes[(i * 8) + 0] & 0xff) & 0x01) << 1 | 
                  ((keyBytes[(i * 8) + 1] & 0xff) & 0x01) << 2 | 
                  ((keyBytes[(i * 8) + 2] & 0xff) & 0x01) << 3 | 
                  ((keyBytes[(i * 8) + 3] & 0xff) & 0x01) << 4 | 
                  ((keyBytes[(i * 8) + 4] & 0xff) & 0x01) << 5 | 
                  ((keyBytes[(i * 8) + 5] & 0xff) & 0x01) << 6 | 
                  ((keyBytes[(i * 8) + 6] & 0xff) & 0x01) << 7);
         DesKeyParity.setParity(keyBytes,i * 8);
      }
      return keyBytes;
   }
   /**
    * A one-character input gets an extra XOR with 0x23 before decodeString; longer inputs pass
    * through unchanged. decodeString writes into the array, which toCharArray makes fresh per
    * call.
    */
   private static char[] toXorChars(String s) {
      char[] chars = s.toCharArray();
      // a single character gets an extra mask before the main decoding
      if (chars.length == 1)
         chars[0] ^= 0x23;
      return chars;
   }
   /**
    * XORs each char in place with a key chosen by its index modulo 5, so index 7 uses 'y', then
    * returns the interned String.
    */
   private static String decodeString(char[] chars) {
      for(int i = 0; i < chars.length; ++i) {
            switch(i % 5) {
               case 0: chars[i] ^= ((int)'K'); break;
      		case 1: chars[i] ^= ((int)'#'); break;
      		case 2: chars[i] ^= ((int)'y'); break;
      		case 3: chars[i] ^= ((int)'\022'); break;
      		default: chars[i] ^= ((int)'#'); break;
      	}
        }
      return new String(chars).intern();
   }
}
