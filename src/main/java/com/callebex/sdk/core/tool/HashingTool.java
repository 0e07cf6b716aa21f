/*
 * Hashes text with MD5 and turns the digest into hex through TypeConverter.
 */
package com.callebex.sdk.core.tool;

import com.callebex.sdk.core.converter.TypeConverter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingTool {

    /**
     * @return the MD5 of the UTF-8 text, in lowercase hex
     */
    public static String toMd5(String text) {
        try {
            return TypeConverter.byteArrayToHexString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is not expected and
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
