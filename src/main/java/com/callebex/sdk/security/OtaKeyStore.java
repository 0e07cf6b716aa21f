/*
 * Creates, looks up and uses a 1024-bit RSA key pair held in the Android Keystore under a
 * caller-chosen alias. generateRSAKeyPair must run first. isRSAKeyPairGenerated, getPublicKey,
 * getPrivateKey, signData and encryptData each reopen the "AndroidKeyStore" provider and fetch the
 * entry by that alias rather than keeping any key in a field. Signing uses SHA1withRSA and
 * encryption uses RSA/ECB/PKCS1Padding. verifySignature and decryptData take the key as an
 * argument instead of an alias. Most methods log failures through OtaLogger and return null or
 * false, while decryptData passes its exceptions to the caller.
 */
package com.callebex.sdk.security;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import com.callebex.sdk.core.converter.TypeConverter;
import com.callebex.sdk.core.tool.OtaLogger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * Package-private and stateless apart from the log tag, so separate instances all see the same
 * keystore entries.
 */
final class OtaKeyStore {
    private final static String TAG = "OtaKeyStore";

    /**
     * Generates the pair inside the Android Keystore, where it persists under aliasKeyPair. The
     * value returned by generateKeyPair is dropped because later calls fetch the keys by alias.
     * Only the API-level check throws; provider, algorithm and parameter failures are logged and
     * the method returns normally, with no entry created.
     */
    void generateRSAKeyPair(Context context, String aliasKeyPair) throws KeyStoreException {
        // KeyPairGeneratorSpec.Builder.setKeySize needs KitKat, so older devices get a
        // KeyStoreException that the caller must handle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new KeyStoreException("KeyStore with key size setter not compatible on API less than "+Build.VERSION_CODES.KITKAT);
        }

        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            // The self-signed certificate wrapping the key is valid from now for ten years, e.g. a
            // key generated on a given day expires on the same day ten years later.
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 10);

            generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(aliasKeyPair)
                    // 1024 bits: the exported public key and the server's key carry a 128-byte modulus
                    .setKeySize(1024)
                    .setSubject(new X500Principal(String.format("CN=%s, OU=%s", aliasKeyPair, context.getPackageName())))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());

            generator.generateKeyPair();
            OtaLogger.log(Log.INFO, TAG, "createRSAKeyPair() KeyPair generated");
        } catch (NoSuchAlgorithmException e) {
            OtaLogger.log(Log.WARN, TAG, "createRSAKeyPair() NoSuchAlgorithmException: " + e.getLocalizedMessage());
        } catch (NoSuchProviderException e) {
            OtaLogger.log(Log.WARN, TAG, "createRSAKeyPair() NoSuchProviderException: " + e.getLocalizedMessage());
        } catch (InvalidAlgorithmParameterException e) {
            OtaLogger.log(Log.WARN, TAG, "createRSAKeyPair() InvalidAlgorithmParameterException: " + e.getLocalizedMessage());
        }
    }

    /**
     * Scans every alias and compares case-insensitively, so "seKorKeyPair" would match an entry
     * stored as "SeKoRKeyPair". Any keystore error is logged and reported as false, just like an
     * absent entry.
     */
    boolean isRSAKeyPairGenerated(String aliasKeyPair) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore needs load(null) before use, since it has no stream or
            // password.
            keyStore.load(null);
            Enumeration<String> en = keyStore.aliases();
            while(en.hasMoreElements()) {
                final String alias = en.nextElement();
                if (alias != null) {
                    if (alias.equalsIgnoreCase(aliasKeyPair)) {
                        return true;
                    }
                }
            }
            OtaLogger.log(Log.WARN, TAG, "isRSAKeyPairGenerated() KeyPair not yet generated");
            return false;
        } catch (KeyStoreException e) {
            OtaLogger.log(Log.WARN, TAG, "isRSAKeyPairGenerated() KeyStoreException: " + e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            OtaLogger.log(Log.WARN, TAG, "isRSAKeyPairGenerated() NoSuchAlgorithmException: " + e.getLocalizedMessage());
        } catch (CertificateException e) {
            OtaLogger.log(Log.WARN, TAG, "isRSAKeyPairGenerated() CertificateException: " + e.getLocalizedMessage());
        } catch (IOException e) {
            OtaLogger.log(Log.WARN, TAG, "isRSAKeyPairGenerated() IOException: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Returns the raw signature bytes (128 for a 1024-bit key), or null when the alias holds no
     * private-key entry or any of the listed exceptions occurs.
     */
    byte[] signData(String aliasKeyPair, String input) {
        OtaLogger.log(Log.DEBUG, TAG, "signData() Signing data given");
        // getBytes() uses the platform default charset, so a verifier must hash the same encoding.
        byte[] bytes = input.getBytes();

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A null protection parameter is what the Android Keystore expects; a missing alias
            // yields null, which fails the instanceof check below.
            KeyStore.Entry entry = keyStore.getEntry(aliasKeyPair, null);

            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                OtaLogger.log(Log.WARN, TAG, "signData() Not an instance of a PrivateKeyEntry");
                return null;
            }

            Signature sign;
            sign = Signature.getInstance("SHA1WithRSA");
            sign.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
            sign.update(bytes);
            return sign.sign();
        } catch (NoSuchAlgorithmException e) {
            OtaLogger.log(Log.WARN, TAG, "signData() NoSuchAlgorithmException: " + e.getLocalizedMessage());
        } catch (KeyStoreException e) {
            OtaLogger.log(Log.WARN, TAG, "signData() KeyStoreException: " + e.getLocalizedMessage());
        } catch (CertificateException e) {
            OtaLogger.log(Log.WARN, TAG, "signData() CertificateException: " + e.getLocalizedMessage());
        } catch (IOException e) {
            OtaLogger.log(Log.WARN, TAG, "signData() IOException: " + e.getLocalizedMessage());
        } catch (UnrecoverableEntryException e) {
            OtaLogger.log(Log.WARN, TAG, "signData() UnrecoverableEntryException: " + e.getLocalizedMessage());
        } catch (InvalidKeyException e) {
            OtaLogger.log(Log.WARN, TAG, "signData() InvalidKeyException: " + e.getLocalizedMessage());
        } catch (SignatureException e) {
            OtaLogger.log(Log.WARN, TAG, "signData() SignatureException: " + e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * data is the message that was signed and input is the signature as a hex string, decoded
     * before verification. Returns true only when the signature matches under publicKey; bad keys,
     * malformed signatures and a null data array are all logged and reported as false.
     */
    boolean verifySignature(PublicKey publicKey, byte[] data, String input) {
        OtaLogger.log(Log.DEBUG, TAG, "verifySignature() Verify signature " + TypeConverter.byteArrayToHexString(data));
        try {
            // Raising IOException here sends a null message through the same log-and-return-false
            // path as the other failures.
            if (data == null)
                throw new IOException("Input String data is null");

            byte[] inBytes = TypeConverter.hexStringToByteArray(input);
            Signature sign;
            sign = Signature.getInstance("SHA1WithRSA");
            sign.initVerify(publicKey);
            sign.update(data);
            return sign.verify(inBytes);
        } catch (NoSuchAlgorithmException e) {
            OtaLogger.log(Log.WARN, TAG, "verifySignature() NoSuchAlgorithmException: " + e.getLocalizedMessage());
        } catch (InvalidKeyException e) {
            OtaLogger.log(Log.WARN, TAG, "verifySignature() InvalidKeyException: " + e.getLocalizedMessage());
        } catch (SignatureException e) {
            OtaLogger.log(Log.WARN, TAG, "verifySignature() SignatureException: " + e.getLocalizedMessage());
        } catch (IOException e) {
            OtaLogger.log(Log.WARN, TAG, "verifySignature() IOException: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Returns the public key from the certificate stored with the alias, or null on failure. When
     * the alias is missing, entry is null, the chained getCertificate() call throws
     * NullPointerException, and the catch below logs it and returns null.
     */
    PublicKey getPublicKey(String aliasKeyPair) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            if (keyStore == null) {
                throw new KeyStoreException("Key store not yet generated...");
            }

            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(aliasKeyPair, null);

            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                OtaLogger.log(Log.WARN, TAG, "getPublicKey() Not an instance of a PrivateKeyEntry");
            }

            return ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
        } catch (NoSuchAlgorithmException e) {
            OtaLogger.log(Log.WARN, TAG, "getPublicKey() NoSuchAlgorithmException: " + e.getLocalizedMessage());
        } catch (KeyStoreException e) {
            OtaLogger.log(Log.WARN, TAG, "getPublicKey() KeyStoreException: " + e.getLocalizedMessage());
        } catch (CertificateException e) {
            OtaLogger.log(Log.WARN, TAG, "getPublicKey() CertificateException: " + e.getLocalizedMessage());
        } catch (IOException e) {
            OtaLogger.log(Log.WARN, TAG, "getPublicKey() IOException: " + e.getLocalizedMessage());
        } catch (UnrecoverableEntryException e) {
            OtaLogger.log(Log.WARN, TAG, "getPublicKey() UnrecoverableEntryException: " + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            OtaLogger.log(Log.WARN, TAG, "getPublicKey() NullPointerException: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Same lookup as getPublicKey, but returns the private key handle. Returns null when the alias
     * is missing or holds another entry type.
     */
    PrivateKey getPrivateKey(String aliasKeyPair) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(aliasKeyPair, null);

            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                OtaLogger.log(Log.WARN, TAG, "getPrivateKey() Not an instance of a PrivateKeyEntry");
                return null;
            }
            return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
        } catch (NoSuchAlgorithmException e) {
            OtaLogger.log(Log.WARN, TAG, "getPrivateKey() NoSuchAlgorithmException: " + e.getLocalizedMessage());
        } catch (KeyStoreException e) {
            OtaLogger.log(Log.WARN, TAG, "getPrivateKey() KeyStoreException: " + e.getLocalizedMessage());
        } catch (CertificateException e) {
            OtaLogger.log(Log.WARN, TAG, "getPrivateKey() CertificateException: " + e.getLocalizedMessage());
        } catch (IOException e) {
            OtaLogger.log(Log.WARN, TAG, "getPrivateKey() IOException: " + e.getLocalizedMessage());
        } catch (UnrecoverableEntryException e) {
            OtaLogger.log(Log.WARN, TAG, "getPrivateKey() UnrecoverableEntryException: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * inText is hex and is decoded to bytes first, then encrypted with the alias's public key.
     * With PKCS#1 v1.5 padding a 1024-bit key takes at most 117 bytes (128 minus 11), i.e. 234 hex
     * characters; longer input fails in doFinal. Any exception, including a missing key, is caught
     * and logged, and the result is null.
     */
    byte[] encryptData(String aliasKeyPair, String inText) {
        OtaLogger.log(Log.INFO, TAG, "encryptData() Data Before Encryption");
        byte[] input = TypeConverter.hexStringToByteArray(inText);
        byte[] output = null;

        try {
            PublicKey publicKey = getPublicKey(aliasKeyPair);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            output = cipher.doFinal(input);
            OtaLogger.log(Log.WARN, TAG, "encryptData() Encryted Data: " + TypeConverter.byteArrayToHexString(output));
        } catch (Exception e) {
            OtaLogger.log(Log.WARN, TAG, "encryptData() Exception: " + e.getLocalizedMessage());
        }

        return output;
    }

    /**
     * Reverses encryptData, using a private key the caller supplies, such as one from
     * getPrivateKey. Unlike the other methods, nothing is caught. Ciphertext made under a
     * different public key surfaces as BadPaddingException, and input longer than the 128-byte
     * modulus as IllegalBlockSizeException, so callers must handle these.
     */
    byte[] decryptData(PrivateKey privateKey, byte[] data)
            throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException
            , NoSuchProviderException, BadPaddingException, IllegalBlockSizeException
            , UnsupportedOperationException {
        OtaLogger.log(Log.INFO, TAG, "decryptData() Decrypt data " + TypeConverter.byteArrayToHexString(data));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        return cipher.doFinal(data);
    }

}
