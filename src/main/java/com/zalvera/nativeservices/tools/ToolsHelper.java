/*
 * Stateless helpers: an MD5 hex digest of a string's UTF-8 bytes, and a buffered stream copy.
 */
package com.zalvera.nativeservices.tools;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ToolsHelper {
    /**
     * Returns 32 lowercase hex characters, or "" if the MD5 algorithm is unavailable; a null str
     * throws NullPointerException from getBytes.
     */
    public static String calculateMd5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            return hashToString(digest);
        } catch (NoSuchAlgorithmException ex) {
            Log.e("NativeServices", "Failed to get MD5 digest", ex);
            return "";
        }
    }

    /**
     * Each byte becomes two digits, for example -1 gives 0xFF + 0x100 = "1ff", cut to "ff", and 10
     * gives "10a", cut to "0a".
     */
    private static String hashToString(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // adding 0x100 keeps a leading zero, which substring(1) then cuts the extra digit off
            String hex = Integer.toString((0xFF & b) + 0x100, 16).substring(1);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Copies in 8 KB chunks until read returns 0 or -1, and neither flushes nor closes either
     * stream.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        int length;
        byte[] buffer = new byte[8192];
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
    }
}
