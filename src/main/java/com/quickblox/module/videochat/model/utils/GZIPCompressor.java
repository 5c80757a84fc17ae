/*
 * Compresses and decompresses whole byte arrays in memory. Each call builds its own streams, so
 * the two static methods share no state, and decompressing compress output gives back the input.
 */
package com.quickblox.module.videochat.model.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP for video frames. Failures are logged and give an empty array.
 */
public class GZIPCompressor {

    public static byte[] compress(byte[] data) {
        // The buffer is only sized from the input and grows if GZIP header overhead makes the
        // output larger. A null input throws here, outside the try.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // Closing finishes the deflater and writes the GZIP trailer, so the bytes are read
            // only after it.
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            Debugger.logError(e);
            return new byte[0];
        }
    }

    public static byte[] decompress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Input without a GZIP header throws IOException here and yields the empty result.
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
            byte[] buffer = new byte[4096];
            int read;
            while ((read = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            Debugger.logError(e);
            return new byte[0];
        }
    }
}
