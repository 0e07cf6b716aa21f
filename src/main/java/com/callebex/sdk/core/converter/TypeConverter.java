package com.callebex.sdk.core.converter;

/**
 * This class is used to convert a type into another type.<br>
 *
 */
public class TypeConverter {

    /**
     * Convert an array of byte into a String hexadecimal digit.<br>
     *
     * @param byteArray     array of byte
     * @return Hexadecimal String
     */
    public static String byteArrayToHexString(byte[] byteArray) {
        String result = "";
        if (byteArray != null) {
            for (int index = 0; index < byteArray.length; index++) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps exactly two,
                // in lowercase. For example, 0x0A becomes 0x10A, then "10a", then "0a". A null
                // array gives "".
                result += Integer.toString((byteArray[index] & 0xff) + 0x100, 16).substring(1);
            }
        }
        return result;
    }

    /**
     * Convert a string hexadecimal digit into an array of byte.<br>
     *
     * @param s     Hexadecimal String
     * @return Array of byte
     */
    public static byte[] hexStringToByteArray(String s) {
        if (s.length() == 0) {
            // An empty string gives one zero byte, not an empty array.
            return new byte[]{0};
        } else {
            byte[] b = new byte[(s.length() % 2 != 0 ? s.length() + 1 : s.length()) / 2];
            // An odd length is padded on the left. For example, "abc" becomes "0abc", which gives
            // {0x0A, 0xBC}.
            s = ((s.length() % 2 != 0 ? "0" : "") + s);
            for (int i = 0; i < s.length(); i += 2) {
                b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
            }
            return b;
        }
    }

    /**
     * Convert an array of byte into integer.<br>
     *
     * @param bytes     Array of byte
     * @return Integer
     */
    public static int byteArrayToInt(byte[] bytes) {
        // The input is big-endian, and at least one byte is required. For example, {0x01, 0x02}
        // gives 258. Arrays longer than four use only the first byte, and only four-byte input can
        // be negative.
        if (bytes.length == 4) {
            return ((bytes[3] & 0xFF) << 0) |
                    ((bytes[2] & 0xFF) << 8) |
                    ((bytes[1] & 0xFF) << 16) |
                    ((bytes[0] & 0xFF) << 24);
        } else if (bytes.length == 3) {
            return ((bytes[2] & 0xFF) << 0) |
                    ((bytes[1] & 0xFF) << 8) |
                    ((bytes[0] & 0xFF) << 16);
        } else if (bytes.length == 2) {
            return ((bytes[1] & 0xFF) << 0) |
                    ((bytes[0] & 0xFF) << 8);
        } else {
            return ((bytes[0] & 0xFF));
        }
    }

    /**
     * Convert an integer into array of byte.<br>
     *
     * @param integer     Integer
     * @return Array of byte
     */
    public static byte[] intToByteArray(int integer) {
        byte[] bytes = new byte[4];
        // This is big-endian, the reverse of byteArrayToInt. For example, 258 gives {0, 0, 1, 2}.
        bytes[0] = (byte) ((integer >> 24) & 0xFF);
        bytes[1] = (byte) ((integer >> 16) & 0xFF);
        bytes[2] = (byte) ((integer >> 8) & 0xFF);
        bytes[3] = (byte) (integer & 0xFF);
        return bytes;
    }
}
