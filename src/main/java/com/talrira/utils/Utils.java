/*
 * Helper that gzips a string into a byte array.
 */
package com.talrira.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class Utils {

    /**
     * The gzip of the string's UTF-8 bytes.
     */
    public static byte[] compress(String string) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(string.getBytes("UTF-8"));
        // The stream must be closed before toByteArray, because close flushes the remaining
        // compressed data and writes the gzip trailer.
        gzip.close();
        return bytes.toByteArray();
    }
}
